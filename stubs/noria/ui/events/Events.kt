/* Stand-in for the host UI framework's event handlers (noria.ui.events). */
package noria.ui.events

import noria.model.ActionContext

/** Where a click handler runs: the action context of the UI it was drawn in. */
class HandlerScope(val actionContext: ActionContext) {
  /** Runs a UI command here. */
  fun command(command: HandlerScope.() -> Unit) = command()
}
