/* Stand-in for the host's settings registration and the settings file (fleet.frontend.settings). */
package fleet.frontend.settings

import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsStore
import fleet.kernel.plugins.ContributionScope

class SettingUi {
  var presentableName: String? = null
  var group: String? = null
  var priority: Int = 0
}

class SettingRegistration(val key: SettingsKey<*>) {
  val ui = SettingUi()
  fun ui(body: SettingUi.() -> Unit) = ui.body()
}

class SettingsRegistrar(private val scope: ContributionScope) {
  fun setting(key: SettingsKey<*>, body: SettingRegistration.() -> Unit = {}) {
    scope.contribute("setting", key.id, SettingRegistration(key).apply(body))
  }

  fun add(key: SettingsKey<*>) = setting(key)

  /** Registers [key] with [renderer], which draws it in the settings view (the shell has none: `set` changes settings). */
  fun setting(key: SettingsKey<*>, renderer: @androidx.compose.runtime.Composable (fleet.common.settings.SettingsLocation, fleet.compose.theme.components.Matcher) -> Unit) =
    setting(key) { }
}

object SettingsGroups {
  const val editorCode = "Editor/Code"
}

fun ContributionScope.settings(body: SettingsRegistrar.() -> Unit) {
  SettingsRegistrar(this).body()
}

fun <T> queryFrontendSettings(key: SettingsKey<T>, mediaType: String? = null): T = SettingsStore.get(key)

/** The user's settings file, where the "go to settings" buttons lead. */
suspend fun getOrCreateFrontendSettingsFile(): String = "settings.json"

/** The name that the registration of the setting gives it, else its id. */
val SettingsKey<*>.presentableName: String?
  get() = fleet.kernel.plugins.ContributionScope.registered<SettingRegistration>("setting").firstOrNull { it.key.id == id }?.ui?.presentableName ?: id
