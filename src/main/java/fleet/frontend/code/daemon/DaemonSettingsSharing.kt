/*
 * The daemon settings: how they show in the settings, what the frontend asks the daemon for, and
 * the shared entity that hands them to the daemon for a document and a user.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentEntity
import fleet.common.user.UserEntity
import fleet.frontend.settings.SettingRegistration
import fleet.frontend.settings.SettingsGroups
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.SharedChangeScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.daemon.SharedDaemonSettingsEntity

internal val SemanticHighlightSetting: SettingRegistration.() -> Unit = {
  ui {
    presentableName = "Semantic highlighting"
    group = SettingsGroups.editorCode
  }
}

internal val RenderRunInGutterSetting: SettingRegistration.() -> Unit = {
  ui {
    presentableName = "Show run icons in the gutter"
    group = SettingsGroups.editorCode
  }
}

/** What the frontend's settings ask the daemon for now. */
internal fun currentDaemonSettings(): DaemonApi.DaemonSettings =
  DaemonApi.DaemonSettings(
    semanticHighlighting = queryFrontendSettings(DaemonSettingKeys.semanticHighlight),
    renderRunInGutter = queryFrontendSettings(DaemonSettingKeys.renderRunInGutter),
    showDeclarationUsages = queryFrontendSettings(DaemonSettingKeys.showDeclarationUsages),
  )

internal fun SharedChangeScope.updateOrCreateSharedDaemonSettings(
  document: DocumentEntity,
  currentUser: UserEntity,
  daemonSettings: DaemonApi.DaemonSettings,
) {
  val existing = entities(SharedDaemonSettingsEntity.DocumentAttr, document).firstOrNull { it.user == currentUser }
  if (existing == null) {
    new(SharedDaemonSettingsEntity) {
      it[SharedDaemonSettingsEntity.DocumentAttr] = document
      it[SharedDaemonSettingsEntity.UserAttr] = currentUser
      it[SharedDaemonSettingsEntity.SettingsAttr] = daemonSettings
    }
  }
  else if (existing.settings != daemonSettings) {
    existing[SharedDaemonSettingsEntity.SettingsAttr] = daemonSettings
  }
}
