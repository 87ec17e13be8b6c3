/* Stand-in for the host's key codes (noria.windowManagement.extensions). */
package noria.windowManagement.extensions

import noria.windowManagement.api.WindowManager
enum class Keys(val presentation: String) { Up("↑"), Down("↓"), Return("⏎") }

class Clipboard(internal val windowManager: WindowManager)

val WindowManager.clipboard: Clipboard get() = Clipboard(this)

/** The clipboard's text; null when nothing was copied. */
val Clipboard.text: String? get() = windowManager.clipboardContent
