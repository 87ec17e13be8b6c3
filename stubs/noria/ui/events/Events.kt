/* Stand-in for the host's UI events (noria.ui.events): the scope of an event handler. */
package noria.ui.events

import noria.model.ActionContext
import noria.ui.core.ActionContextCollector
import noria.ui.core.Initiator

class HandlerScope(private val collector: ActionContextCollector, val initiator: Initiator) {
  val actionContext: ActionContext get() = collector.actionContext ?: ActionContext(emptyMap())
}
