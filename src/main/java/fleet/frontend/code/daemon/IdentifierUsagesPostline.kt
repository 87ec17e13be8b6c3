/*
 * The postline below the usage of the identifier under the caret: how many usages the identifier
 * has.
 */
package fleet.frontend.code.daemon

import andel.lines.Postline

data class IdentifierUsagesPostline(val count: Int) : Postline
