/*
 * Binds a fix to a card-change action, producing a no-argument callback.
 */
package fleet.frontend.code.daemon.ui

val ChangeCardCall = { changeCardAction: (DaemonFix) -> Unit, fix: DaemonFix ->
  {
    changeCardAction(fix)
  }
}
