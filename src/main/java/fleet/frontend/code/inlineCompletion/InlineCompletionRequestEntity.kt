/*
 * Declares a database entity for one pending inline completion request: the editor it targets,
 * start and end anchors bounding the invocation, and a stored line prefix string.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import kotlinx.serialization.builtins.serializer

internal data class InlineCompletionRequestEntity(override val eid: Int) : Entity {
  companion object : EntityType<InlineCompletionRequestEntity>(InlineCompletionRequestEntity::class, { eid -> InlineCompletionRequestEntity(eid) }) {
    // CASCADE_DELETE_BY means the request is deleted along with its editor, so no request outlives
    // the editor it targets.
    val editorAttr: Attributes<InlineCompletionRequestEntity>.Required<EditorEntity> = requiredRef("editor", RefFlags.CASCADE_DELETE_BY)

    // CASCADE_DELETE means deleting the request also deletes this anchor, so the request owns both
    // anchors.
    val invocationStartAnchorAttr: Attributes<InlineCompletionRequestEntity>.Required<LocalAnchor> = requiredRef("invocationStartAnchor", RefFlags.CASCADE_DELETE)

    val invocationEndAnchorAttr: Attributes<InlineCompletionRequestEntity>.Required<LocalAnchor> = requiredRef("invocationEndAnchor", RefFlags.CASCADE_DELETE)

    val invocationLinePrefixAttr: Attributes<InlineCompletionRequestEntity>.Required<String> = requiredValue("invocationLinePrefix", String.serializer())
  }

  val editor: EditorEntity by editorAttr

  val invocationStartAnchor: LocalAnchor by invocationStartAnchorAttr

  val invocationEndAnchor: LocalAnchor by invocationEndAnchorAttr

  val invocationLinePrefix: String by invocationLinePrefixAttr
}
