/* Stand-in for the host's smart-mode dialog: shown dialogs are kept for the shell to print. */
package fleet.frontend.smartMode

object Dialogs {
  val shown: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
}

fun showSmartModeActionUnavailableDialog(title: String, canBeTurnedOn: Boolean) {
  Dialogs.shown.add(title + if (canBeTurnedOn) " (smart mode can be turned on)" else "")
}
