/* Stand-in for the host's window management (noria.windowManagement.api): the window manager, which holds the clipboard. */
package noria.windowManagement.api

class WindowManager {
  /** What was last copied, if anything. */
  @Volatile var clipboardContent: String? = null

  companion object {
    val current: WindowManager = WindowManager()
  }
}
