/* Stand-in for the host's window layout (fleet.frontend.layout). */
package fleet.frontend.layout

data class Window(val name: String)

data class ShowOpts(val focus: Boolean, val userInitiated: Boolean, val position: Window?)

fun lastFocusedWindow(): Window = Window("main")
