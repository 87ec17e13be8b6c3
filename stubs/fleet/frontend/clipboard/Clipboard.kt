/* Stand-in for the host frontend's clipboard (fleet.frontend.clipboard): the text put there is kept by the window manager, where the shell can read it. */
package fleet.frontend.clipboard

import noria.windowManagement.api.WindowManager

/** Puts [text] on the clipboard of [windowManager]. */
fun putToClipboard(windowManager: WindowManager, text: String) {
  windowManager.clipboardContent = text
}
