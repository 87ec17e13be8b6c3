/*
 * Declares the database entity for a documentation tooltip shown in the editor, which carries the
 * markup intervals it displays. It is an EditorTooltip, and its entity type is built on
 * BaseDocEntity.
 */
package fleet.frontend.code.documentation

import andel.intervals.Interval
import com.jetbrains.rhizomedb.EntityAttribute
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EditorTooltip
import noria.model.components.editor.MarkupData

data class DocumentationTooltipEntity(override val eid: EID) : EditorTooltip, BaseDocEntity {
  val intervals by DocumentationTooltipEntity.intervalsAttr

  companion object : EntityType<DocumentationTooltipEntity>(DocumentationTooltipEntity::class,
                                                            ::DocumentationTooltipEntity,
                                                            BaseDocEntity) {
    /**
     * Every tooltip entity must have this list of Long-offset intervals with MarkupData; it is
     * declared transient under the name "intervals".
     */
    val intervalsAttr: EntityAttribute<DocumentationTooltipEntity, List<Interval<Long, MarkupData>>> =
      requiredTransient<List<Interval<Long, MarkupData>>>("intervals")
  }
}
