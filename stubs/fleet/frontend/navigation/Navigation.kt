/* Stand-in for the host's navigation (fleet.frontend.navigation): opened views are kept for the shell to print. */
package fleet.frontend.navigation

import fleet.frontend.layout.ShowOpts

data class ViewEntity<T>(val target: T)

object OpenedViews {
  val opened: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
}

fun <T> navigate(target: T, showOpts: ShowOpts): ViewEntity<T> {
  OpenedViews.opened.add(target.toString())
  return ViewEntity(target)
}

/** A kind of view that [navigate] opens for its targets. */
data class ViewType<T>(val name: String) {
  override fun toString(): String = name
}

sealed class SettingsNavigationTarget {
  data class LocationAndSettingsKey(val key: String, val location: fleet.common.settings.SettingsLocation) : SettingsNavigationTarget()
}

val settingsViewType: ViewType<SettingsNavigationTarget> = ViewType("settings")

fun <T> navigate(viewType: ViewType<T>, target: T, showOpts: ShowOpts): ViewEntity<T> {
  OpenedViews.opened.add("$viewType $target")
  return ViewEntity(target)
}
