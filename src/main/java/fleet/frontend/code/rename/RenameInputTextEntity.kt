/*
 * The new name that the user types in a session's input folds, with its selection (all the
 * session's folds show this one input); the fold and postline data that the editor's layout
 * holds for a session; the rename action ids.
 */
package fleet.frontend.code.rename

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.editor.components.EntityBasedInputFold
import noria.model.ActionId
import noria.ui.components.TextInputData

data class RenameInputTextEntity(override val eid: EID) : Entity {
  val session: RenameNewSessionEntity by sessionAttr
  val value: TextInputData by valueAttr
  /** Where the caret is in the new name. */
  val caretOffset: Long get() = value.caretOffset

  companion object : EntityType<RenameInputTextEntity>(RenameInputTextEntity::class, ::RenameInputTextEntity) {
    val sessionAttr = requiredRef<RenameNewSessionEntity>("session", RefFlags.CASCADE_DELETE_BY, RefFlags.UNIQUE)
    val valueAttr = requiredTransient<TextInputData>("value")
  }
}

/** The fold that shows the session's input in place of a name. */
data class RenameInputFold(override val entity: RenameInputFoldEntity) : EntityBasedInputFold

/** The postline under the name being renamed: the session and the usages it found. */
data class RenameInfoPostline(val renameSessionEntity: RenameNewSessionEntity, val usagesCount: Long)

enum class RenameActionIds(id: String) {
  Initiate("editor/rename"),
  ;

  val id = ActionId(id)
}
