/*
 * Stand-in for the host's UI core (noria.ui.core): recomposition boundaries and the actions that a
 * composed component offers while it is shown (the shell's `actions` lists them, `action` runs them).
 */
package noria.ui.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import noria.NoriaContext
import noria.model.Action

@Composable
fun <T> NoriaContext.boundary(content: @Composable NoriaContext.() -> T): T = content()

/** The actions of the components that are composed now. */
object ContextActions {
  val active: MutableList<Action> = java.util.concurrent.CopyOnWriteArrayList()
}

/** Offers [actions] while the component is composed. */
@Composable
fun Modifier.contextActions(vararg actions: Action): Modifier {
  DisposableEffect(*actions) {
    ContextActions.active.addAll(actions)
    onDispose { ContextActions.active.removeAll(actions.toSet()) }
  }
  return this
}
