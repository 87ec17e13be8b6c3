/*
 * Labels each fix in the list with its quick fix's name.
 */
package fleet.frontend.code.daemon.ui

import noria.ClosureContext

internal object FixItemLabel : (ClosureContext, DaemonFix) -> Any {
    override fun invoke(listModel: ClosureContext, item: DaemonFix): Any {
        return item.quickFix.name
    }
}
