/*
 * Wraps an entity id as an alt-enter entity that deletes itself on close, and can hand out a
 * document component that closes it on the next commit.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.DocumentComponent

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

internal data class ProblemsAltEnterEntity(override val eid: Int) : AltEnterEntity {
  override fun close(changeScope: ChangeScope) {
    changeScope.run {
      // takeIfExists makes closing an already deleted entity do nothing.
      this@ProblemsAltEnterEntity.takeIfExists()?.let { entity ->
        entity.delete()
      }
    }
  }

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    val altEnterEntity: AltEnterEntity = this
    return object : DocumentComponent {
      override fun onCommit() {
        // Close the popup once the document commits, if it and its editor are still alive
        if (altEnterEntity.exists() && this@ProblemsAltEnterEntity.editor.exists()) {
          altEnterEntity.close(changeScope)
        }
      }
    }
  }

  /**
   * Lets the database build instances from an eid and ties the type to AltEnterEntity.
   */
  companion object : EntityType<ProblemsAltEnterEntity>(ProblemsAltEnterEntity::class, ::ProblemsAltEnterEntity, AltEnterEntity)
}
