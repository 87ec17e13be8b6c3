/* Stand-in for the host UI framework's core (noria.ui.core): scrolling state, and the actions that a shown UI offers. */
package noria.ui.core

import androidx.compose.ui.composed

enum class ScrollDirection { VERTICAL }

/** How far a scrolled view is scrolled, in pixels. */
data class ScrollState(val offset: Int) {
  companion object {
    fun empty(): ScrollState = ScrollState(0)
  }
}

/** The actions of the UI drawn in one scene that has the focus, as its modifiers offer them. */
val LocalContextActions: androidx.compose.runtime.ProvidableCompositionLocal<MutableList<noria.model.Action>> =
  androidx.compose.runtime.staticCompositionLocalOf { mutableListOf() }

/** Offers [actions] while this UI is shown: a key press reaches them before the registered actions. */
fun androidx.compose.ui.Modifier.contextActions(vararg actions: noria.model.Action): androidx.compose.ui.Modifier =
  composed {
    val offered = LocalContextActions.current
    androidx.compose.runtime.DisposableEffect(offered) {
      offered.addAll(actions)
      onDispose { actions.forEach { offered.remove(it) } }
    }
    androidx.compose.ui.Modifier
  }
