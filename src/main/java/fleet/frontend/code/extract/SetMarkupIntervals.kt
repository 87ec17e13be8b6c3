/*
 * Highlights in the editor's document the expressions that a chooser popup's current item stands
 * for. The highlight is one ExpressionMarkupEntity per popup, which goes with the popup.
 */
package fleet.frontend.code.extract

import andel.intervals.Interval
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.SymbolLocation
import fleet.common.document.DocumentComponentEntity
import fleet.common.util.rebase
import fleet.frontend.document.DocumentMarkupEntity
import noria.model.components.editor.MarkupData
import noria.model.components.editor.editorScheme

/** Replaces the popup's highlight with [locations]. */
fun ChangeScope.setMarkupIntervals(popup: ChooserPopupEntity<*>, locations: List<SymbolLocation>) {
  val markup = popup.expressionMarkupEntity
               ?: new(ExpressionMarkupEntity) { it[DocumentComponentEntity.documentAttr] = popup.editor.document }
                 .also { popup[ChooserPopupEntity.ExpressionMarkupEntityAttr] = it }
  val intervals = locations.mapIndexed { index, location ->
    val range = location.rebase().targetRange
    Interval<Long, MarkupData>(index.toLong(), range.start, range.end, editorScheme.searchResult)
  }
  markup[DocumentMarkupEntity.intervalsAttr] = Intervals.of(intervals)
}

fun ChangeScope.setMarkupIntervals(popup: ChooserPopupEntity<*>, location: SymbolLocation) =
  setMarkupIntervals(popup, listOf(location))
