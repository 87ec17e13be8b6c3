/* Stand-in for the host's window-management helpers (noria.windowManagement.extensions): the clipboard and its text. */
package noria.windowManagement.extensions

import noria.windowManagement.api.WindowManager

class Clipboard(internal val windowManager: WindowManager)

val WindowManager.clipboard: Clipboard get() = Clipboard(this)

/** The clipboard's text; null when nothing was copied. */
val Clipboard.text: String? get() = windowManager.clipboardContent
