/*
 * Stand-in for the host's UI framework (noria), built on real Compose: a NoriaContext is the
 * receiver of the plugin's UI functions while they compose.
 */
package noria

import noria.model.ActionContext

class NoriaContext(val actionContext: ActionContext = ActionContext(emptyMap())) {
  /** The value of [local] where this UI is drawn. */
  @androidx.compose.runtime.Composable
  fun <T> getCurrent(local: androidx.compose.runtime.CompositionLocal<T>): T = local.current
}

/** Computes [body] where the UI reads it; the stand-in keeps no cache, so it is always current. */
inline fun <T> memo(body: () -> T): T = body()

/** Keys the UI that [body] builds by [key], so it keeps its own state as a list changes. */
@androidx.compose.runtime.Composable
fun scope(key: Any?, body: @androidx.compose.runtime.Composable () -> Unit) {
  androidx.compose.runtime.key(key) { body() }
}
