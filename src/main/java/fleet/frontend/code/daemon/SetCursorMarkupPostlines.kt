/*
 * Replaces a cursor markup's postlines with a single interval built from two usages: position, id
 * and greediness come from the current markup interval, while the data comes from the previous
 * postline interval.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Postline
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.lang.CursorMarkup
import noria.model.components.editor.MarkupData

/**
 * Places the postline data of the previous usage onto the range of the current usage.
 */
internal class SetCursorMarkupPostlines(
  private val cursorMarkup: CursorMarkup,
  private val currentUsage: Interval<Long, MarkupData>,
  private val previousUsage: Interval<Long, Postline>,
) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    if (cursorMarkup.exists()) {
      change(cursorMarkup) {
        // Any earlier postlines are dropped, so the markup carries at most this one; the entity's
        // markup intervals stay untouched.
        DocumentMarkupEntity.postlinesAttr(
          Intervals.keepingCollapsed().fromSingle(
            from = currentUsage.from,
            to = currentUsage.to,
            id = currentUsage.id,
            data = previousUsage.data,
            greedyLeft = currentUsage.greedyLeft,
            greedyRight = currentUsage.greedyRight
          )
        )
      }
    }
  }
}
