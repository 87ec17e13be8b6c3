/*
 * Change-scope callback that deletes a problems view entity, checking existence first so a run
 * after the entity is gone does nothing.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.frontend.editor.components.ProblemsViewEntity

internal class DeleteEntityChange(
  private val entity: ProblemsViewEntity,
) : Function1<ChangeScope, Unit> {
  override fun invoke(p1: ChangeScope) {
    val thisChange: ChangeScope = p1
    if (entity.exists()) thisChange.delete(entity)
  }
}
