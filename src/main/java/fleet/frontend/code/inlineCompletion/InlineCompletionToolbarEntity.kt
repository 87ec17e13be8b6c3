/*
 * Models the inline completion toolbar as an editor popup entity bound to one completion.
 */
package fleet.frontend.code.inlineCompletion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.editor.components.EditorPopupEntity

data class InlineCompletionToolbarEntity(override val eid: EID) : EditorPopupEntity {
  companion object : EntityType<InlineCompletionToolbarEntity>(InlineCompletionToolbarEntity::class, ::InlineCompletionToolbarEntity, EditorPopupEntity) {

    /**
     * Unique, so a completion has at most one toolbar; the toolbar is deleted along with its
     * completion.
     */
    val completionEntityAttr = requiredRef<InlineCompletionEntity>("completionEntity", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
  }

  val completionEntity: InlineCompletionEntity by completionEntityAttr
}
