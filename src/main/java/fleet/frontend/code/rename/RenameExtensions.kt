/*
 * Registers rename: its entities, the rename action and settings, the auto rename on typing, and
 * the workers that run each input fold and each session while they exist.
 */
package fleet.frontend.code.rename

import fleet.frontend.actions.actions
import fleet.frontend.actions.hackyRenamer
import fleet.frontend.actions.reportedActions
import fleet.frontend.settings.settings
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker

fun ContributionScope.renameExtensions(pluginScope: PluginScope) {
  register(RenameNewSessionEntity)
  register(RenameInputTextEntity)
  register(RenameInputFoldEntity)
  register(RenameFinishText)
  register(RenameInfoPostlineEntity)
  actions(RenameSymbolAction)
  settings(RenameSettingsRegistration)
  hackyRenamer(HackyRenamerImpl())
  worker("rename input folds") {
    RenameInputFoldEntity.launchOnEachEntity(StartRenameFold())
  }
  worker("rename sessions") {
    RenameNewSessionEntity.launchOnEachEntity { entity -> renameJob(entity, pluginScope) }
  }
}

fun ContributionScope.registerRenameActionIds() {
  reportedActions { RenameActionIds.entries }
}
