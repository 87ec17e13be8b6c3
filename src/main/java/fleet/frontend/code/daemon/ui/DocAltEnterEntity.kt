/*
 * Ties an alt-enter entity to a document. The component returned by asComponent closes the entity
 * on commit, and close deletes it through the given change scope.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.DocumentComponent

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

internal data class DocAltEnterEntity(
  override val eid: Int,
) : AltEnterEntity {

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    val altEnterEntity: AltEnterEntity = this
    return object : DocumentComponent {
      override fun onCommit() {
        // Closing is skipped when the entity or the editor is already gone, so a late commit does
        // nothing.
        if (altEnterEntity.exists() && editor.exists()) {
          altEnterEntity.close(changeScope)
        }
      }
    }
  }

  override fun close(changeScope: ChangeScope) {
    // An entity that no longer exists is not deleted again.
    takeIfExists()?.also { changeScope.delete(it) }
  }

  companion object : EntityType<DocAltEnterEntity>(DocAltEnterEntity::class, ::DocAltEnterEntity, AltEnterEntity)
}
