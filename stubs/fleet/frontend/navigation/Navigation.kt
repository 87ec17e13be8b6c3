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
