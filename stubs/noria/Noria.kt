/*
 * Stand-in for the host's UI framework (noria), built on real Compose: a NoriaContext is the
 * receiver of the plugin's UI functions while they compose.
 */
package noria

import noria.model.ActionContext

class NoriaContext(val actionContext: ActionContext = ActionContext(emptyMap()))
