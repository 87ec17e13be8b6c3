/*
 * Applies a problem's primary fix when the problems view entity asks for it. A shared Compose flag
 * marks an application in progress, so a call that overlaps one already running does nothing.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope

internal suspend fun applyPrimaryFixShortcut(
  entity: ProblemsViewEntity,
  applyingPrimaryFixShortcut: MutableState<Boolean>,
  pluginScope: PluginScope,
  editorEntity: EditorEntity,
  fix: DaemonFix,
  problem: ProblemData,
  altEnterEntityState: MutableState<AltEnterEntity?>,
) {
  // Goes on only when a request is pending and no application is running; otherwise the call has
  // no effect.
  if (entity.applyPrimaryFix && !applyingPrimaryFixShortcut.value) {
    // Set before the change block, so any call made while the block runs sees true and skips.
    applyingPrimaryFixShortcut.value = true
    change {
      // Consume the request so the primary fix is applied only once
      entity[ProblemsViewEntity.applyPrimaryFixAttr] = false
      applyPrimaryFix(
        pluginScope = pluginScope,
        editorEntity = editorEntity,
        fix = fix,
        problemOffset = problem.offset,
        altEnterEntityState = altEnterEntityState
      )
      applyingPrimaryFixShortcut.value = false
    }
  }
}
