/* Stand-in for the host's key codes and window manager helpers (noria.windowManagement.extensions). */
package noria.windowManagement.extensions

enum class Keys(val presentation: String) { Up("↑"), Down("↓"), Return("⏎") }

/** The window manager of the UI that [context] runs for: the shell's one. */
fun getWindowManager(context: kotlin.coroutines.CoroutineContext): noria.windowManagement.api.WindowManager = noria.windowManagement.api.WindowManager.shell

/** Opens [url] in the user's browser: the shell prints it. */
fun openUrl(windowManager: noria.windowManagement.api.WindowManager, url: String) {
  windowManager.openedUrls.add(url)
}
