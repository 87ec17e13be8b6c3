/* Stand-in for the host's window manager API (noria.windowManagement.api): keyboard modifiers, the window manager (the URLs it opened kept for the shell to print). */
package noria.windowManagement.api


data class ModifiersState(val shift: Boolean, val ctrl: Boolean, val alt: Boolean, val meta: Boolean) {
  companion object {
    val NONE = ModifiersState(shift = false, ctrl = false, alt = false, meta = false)
  }
}

/** The window manager of the host's UI: the shell's one keeps what was copied and the URLs it was asked to open. */
class WindowManager {
  /** What was last copied, if anything. */
  @Volatile var clipboardContent: String? = null

  val openedUrls: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

  companion object {
    val current: WindowManager = WindowManager()
  }
}
