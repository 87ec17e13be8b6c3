/*
 * Stand-in for the host's UI framework (noria), built on real Compose: a NoriaContext is the
 * receiver of the plugin's UI functions while they compose.
 */
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import noria.model.ActionContext

class NoriaContext(val actionContext: ActionContext = ActionContext(emptyMap()))

/** Composes [body] in its own group, keyed by [key], so that it keeps its state apart from its siblings'. */
@Composable
fun <T> NoriaContext.scope(key: Any?, body: @Composable NoriaContext.() -> T): T = key(key) { body() }

/** What a remembered closure is built in. */
interface ClosureContext
