/* Stand-in for the host's smart-mode presenters: an action whose callback needs smart mode. */
package fleet.plugins.smartMode.frontend.api

import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.PerformScope
import noria.model.Presenter

/** Applies while smart mode runs; performing it runs [body] in the action's coroutine scope. */
fun ActionBuilder.smartModeCallback(body: suspend PerformScope.() -> Unit): Presenter =
  smartModeDynamic {
    callback {
      coroutineScope.launch { body() }
    }
  }
