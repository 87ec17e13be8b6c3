package fleet.frontend.code.documentation

import andel.intervals.Interval
import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EditorTooltip
import noria.model.components.editor.MarkupData

data class DocumentationTooltipEntity(override val eid: EID) : EditorTooltip, BaseDocEntity {
  val intervals by DocumentationTooltipEntity.IntervalsAttr

  companion object : EntityType<DocumentationTooltipEntity>(DocumentationTooltipEntity::class,
                                                            ::DocumentationTooltipEntity,
                                                            BaseDocEntity) {
    val IntervalsAttr: Attributes<DocumentationTooltipEntity>.Required<List<Interval<Long, MarkupData>>> =
      requiredTransient<List<Interval<Long, MarkupData>>>("intervals")
  }
}
