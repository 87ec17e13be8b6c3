/*
 * Clears a cursor markup entity in one change: its markup intervals and postlines both become
 * empty, while the entity itself stays.
 */
package fleet.frontend.code.daemon

import andel.intervals.Intervals
import andel.lines.Postline
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.lang.CursorMarkup
import noria.model.components.editor.MarkupData

internal class ClearCursorMarkupIntervals(private val cursorMarkup: CursorMarkup) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // Writes nothing if the entity no longer exists in the database.
    if (cursorMarkup.exists()) {
      change(cursorMarkup) {
        DocumentMarkupEntity.intervalsAttr(Intervals.empty<MarkupData>())
        DocumentMarkupEntity.postlinesAttr(Intervals.empty<Postline>())
      }
    }
  }
}
