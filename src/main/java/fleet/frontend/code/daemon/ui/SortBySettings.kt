/*
 * Serializable sort preference that defaults to sorting by line number when the field is absent.
 */
package fleet.frontend.code.daemon.ui

import kotlinx.serialization.Serializable

@Serializable
data class SortBySettings(val byLineNumber: Boolean = true)
