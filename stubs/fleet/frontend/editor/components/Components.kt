/*
 * Stand-in for the host's editor components (fleet.frontend.editor.components), continued: input
 * folds, which show an input in place of a range of the text. The fold is in the editor's layout
 * while its entity exists.
 */
package fleet.frontend.editor.components

import andel.lines.Fold
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RetractableEntity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.get
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.layout
import kotlinx.serialization.builtins.serializer

/** An input fold of an editor's layout, by its [foldId]; deleting the entity unfolds it. */
interface EditorInputFoldEntity : EditorComponentEntity, RetractableEntity {
  val foldId: Long get() = this[foldIdAttr]

  override fun onRetract(): RetractableEntity.Callback? {
    val layout = editor.layout ?: return null
    val id = foldId
    return RetractableEntity.Callback { if (layout.exists()) layout.removeFolds(this, listOf(id)) }
  }

  companion object : Mixin<EditorInputFoldEntity>(EditorInputFoldEntity::class, EditorComponentEntity) {
    val foldIdAttr = requiredValue("foldId", Long.serializer())
  }
}

/** A fold whose input is kept in an entity. */
interface EntityBasedInputFold : Fold {
  val entity: Entity
}
