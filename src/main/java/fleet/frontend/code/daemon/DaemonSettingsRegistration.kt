/*
 * Registers three daemon settings with the registrar: the first two pair a key with a setting
 * object, the third passes only its key.
 */
package fleet.frontend.code.daemon

import fleet.frontend.settings.SettingsRegistrar

object DaemonSettingsRegistration : (SettingsRegistrar) -> Unit {

  override fun invoke(settings: SettingsRegistrar) {
    settings.setting(DaemonSettingKeys.semanticHighlight, SemanticHighlightSetting)
    settings.setting(DaemonSettingKeys.renderRunInGutter, RenderRunInGutterSetting)
    settings.setting(DaemonSettingKeys.showDeclarationUsages)
  }
}
