/*
 * Holds an expression-type popup as a database entity: its type entries, a range marker, an
 * optional cursor entry with its index, and a completeness flag. When rendered as a document
 * component, it checks the caret on every commit and closes itself once the caret leaves the
 * popup's anchor or the selection differs from the cursor entry's range.
 */
package fleet.frontend.code.elementInfo

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.LocalRangeMarker
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.getMultiCaret
import kotlinx.serialization.builtins.serializer

data class ExpressionTypePopupEntity(override val eid: Int): EditorPopupEntity {
    companion object: EntityType<ExpressionTypePopupEntity>(ExpressionTypePopupEntity::class, ::ExpressionTypePopupEntity, EditorPopupEntity) {
        val InfosAttr = manyRef<ExpressionTypeEntity>("infos", RefFlags.CASCADE_DELETE)
        val RangeAttr = requiredRef<LocalRangeMarker>("range", RefFlags.CASCADE_DELETE)
        val CursorAttr = optionalRef<ExpressionTypeEntity>("cursor", RefFlags.CASCADE_DELETE)
        val CursorIndexAttr = requiredValue("cursorIndex", Int.serializer())
        val CompleteAttr = requiredValue("complete", Boolean.serializer())
    }

    val infos: Set<ExpressionTypeEntity> by InfosAttr
    val range: LocalRangeMarker by RangeAttr
    val cursor: ExpressionTypeEntity? by CursorAttr
    val cursorIndex: Int by CursorIndexAttr
    val complete: Boolean by CompleteAttr

    override fun asComponent(changeScope: ChangeScope): DocumentComponent {
        // Captured because inside the anonymous object `this` refers to the component, not the
        // entity.
        val popup = this
        return object : DocumentComponent {
            // The popup stays open only while the caret is at its anchor and the selection matches the current expression
            override fun onCommit() {
                // With no cursor entry the right side is null, so the popup survives only while
                // the primary caret has no selection.
                if (popup.anchor.offset == editor.getMultiCaret().primaryCaret.position.offset &&
                    editor.getMultiCaret().primaryCaret.selection == cursor?.range?.range) return
                popup.close(changeScope)
            }
        }
    }

    override fun toString(): String = "ExpressionTypePopupEntity(eid=$eid)"
}
