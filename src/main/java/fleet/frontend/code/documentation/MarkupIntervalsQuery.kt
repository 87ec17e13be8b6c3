/*
 * Finds the markup intervals at one document offset. documentIntervals keeps the component only if
 * DocumentMarkupFilter accepts it, then runs MarkupIntervalsQuery, which queries the markup's
 * intervals from offset to offset.
 */
package fleet.frontend.code.documentation

import andel.intervals.Interval
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.document.DocumentMarkupEntity
import noria.model.components.editor.MarkupData

internal class MarkupIntervalsQuery(private val offset: Long) : (DocumentMarkupEntity) -> Sequence<Interval<Long, MarkupData>> {
  /**
   * A markup whose intervals are null gives an empty sequence, so flatMap never sees null.
   */
  override fun invoke(markup: DocumentMarkupEntity): Sequence<Interval<Long, MarkupData>> =
    markup.intervals?.query(offset, offset) ?: emptySequence()
}

/** The intervals at [offset] of this component, where it is a document's markup. */
internal fun DocumentComponentEntity.documentIntervals(offset: Long): Sequence<Interval<Long, MarkupData>> =
  sequenceOf(this).filter(DocumentMarkupFilter).filterIsInstance<DocumentMarkupEntity>().flatMap(MarkupIntervalsQuery(offset))
