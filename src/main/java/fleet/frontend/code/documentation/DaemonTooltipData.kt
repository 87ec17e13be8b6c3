/*
 * What a documentation popup tells of a problem at its place: the problem's description.
 */
package fleet.frontend.code.documentation

data class DaemonTooltipData(val description: String)
