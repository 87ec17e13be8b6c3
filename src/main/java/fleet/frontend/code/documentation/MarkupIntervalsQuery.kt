package fleet.frontend.code.documentation

import andel.intervals.Interval
import fleet.frontend.document.DocumentMarkupEntity
import noria.model.components.editor.MarkupData

private class MarkupIntervalsQuery(private val offset: Long) : (DocumentMarkupEntity) -> Sequence<Interval<Long, MarkupData>> {
  override fun invoke(it: DocumentMarkupEntity): Sequence<Interval<Long, MarkupData>> =
    it.intervals?.query(offset, offset) ?: emptySequence()
}
