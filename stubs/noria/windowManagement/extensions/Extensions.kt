/* Stand-in for the host's key codes and window manager helpers (noria.windowManagement.extensions). */
package noria.windowManagement.extensions

import noria.windowManagement.api.WindowManager
enum class Keys(val presentation: String) { Up("↑"), Down("↓"), Return("⏎") }

/** The window manager of the UI that [context] runs for: the shell's one. */
fun getWindowManager(context: kotlin.coroutines.CoroutineContext): noria.windowManagement.api.WindowManager = noria.windowManagement.api.WindowManager.current

/** Opens [url] in the user's browser: the shell prints it. */
fun openUrl(windowManager: noria.windowManagement.api.WindowManager, url: String) {
  windowManager.openedUrls.add(url)
}

class Clipboard(internal val windowManager: WindowManager)

val WindowManager.clipboard: Clipboard get() = Clipboard(this)

/** The clipboard's text; null when nothing was copied. */
val Clipboard.text: String? get() = windowManager.clipboardContent
