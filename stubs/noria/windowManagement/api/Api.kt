/* Stand-in for the host's window manager API (noria.windowManagement.api): keyboard modifiers. */
package noria.windowManagement.api


data class ModifiersState(val shift: Boolean, val ctrl: Boolean, val alt: Boolean, val meta: Boolean) {
  companion object {
    val NONE = ModifiersState(shift = false, ctrl = false, alt = false, meta = false)
  }
}

class WindowManager {
  /** What was last copied, if anything. */
  @Volatile var clipboardContent: String? = null

  companion object {
    val current: WindowManager = WindowManager()
  }
}
