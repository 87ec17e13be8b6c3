/* Stand-in for the host's window layout (fleet.frontend.layout). */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.navigation.ViewEntity

data class Window(val name: String)

data class ShowOpts(
  val focus: Boolean = true,
  val userInitiated: Boolean = true,
  val position: Window? = null,
  val windowEntity: Window? = position,
)

fun lastFocusedWindow(): Window = Window("main")

/** A tab of a window, showing a view; a preview tab is replaced by the next file opened. */
data class Tab(val view: ViewEntity<*>, val preview: Boolean)

/** The tab that shows the view: the shell shows views in no tabs. */
fun ViewEntity<*>.tab(): Tab? = null

/** Makes the tab a regular one; the shell has no preview tabs to keep. */
fun resetPreviewForTab(change: ChangeScope, tab: Tab) {}
