package fleet.frontend.code.formatter.impl

import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.lastFocusedWindow
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.settings.getOrCreateFrontendSettingsFile

suspend fun openFrontendSettings(): ViewEntity<*>? {
  val docView = getOrCreateFrontendSettingsFile()
  val window = lastFocusedWindow()
  val showOpts = ShowOpts(focus = true, userInitiated = true, position = window)
  return navigate(docView, showOpts = showOpts)
}
