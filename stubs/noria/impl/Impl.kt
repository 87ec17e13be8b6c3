/* Stand-in for the host UI framework's internals (noria.impl): state kept across recompositions, as Compose keeps it. */
package noria.impl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisallowComposableCalls
import noria.NoriaContext
@Composable
inline fun <T> remember(crossinline calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember { calculation() }

fun RTenterScope(context: NoriaContext, key: Int) {}

fun RTexitScope(context: NoriaContext) {}

fun RTenterScope(context: Any, key: Int) {}

fun RTexitScope(context: Any) {}

fun <T> RTclosure(captured: Array<Any?>, closure: T): T = closure

/** A closure with the values it captured listed one by one. */
@JvmName("RTclosureOf")
fun <T> RTclosure(vararg captured: Any?, closure: T): T = closure

/** The UI framework's runtime state of a composing context: the stand-in keeps scopes through Compose's keys (a context has none). */
class NoriaState

fun NoriaState.enterScope(key: Any?) {}

fun NoriaState.exitScope() {}
