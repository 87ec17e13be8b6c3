/* Stand-in for the host's component models (noria.model.components): commands that scroll a list. */
package noria.model.components

/** Scrolls a list to the row of [key]. */
data class ListScrollCommand(val key: Any?, val position: Any? = null, val scrollKind: Any? = null, val timestamp: Long = 0L, val animated: Boolean = false)
