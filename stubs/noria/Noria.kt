/*
 * Stand-in for the host's UI framework (noria), built on real Compose: a NoriaContext is the
 * receiver of the plugin's UI functions while they compose.
 */
package noria

import noria.model.ActionContext

open class NoriaContext(val actionContext: ActionContext = ActionContext(emptyMap()))

/** Marks a composable that composes in its caller's scope. */
@Target(AnnotationTarget.FUNCTION)
annotation class OptOutFromScopes

/** A value that the UI reads and changes. */
class StateCell<T>(var value: T)

/** The context in which a UI callback (not a composable) runs. */
class ClosureContext
