/*
 * Holds a predicate that keeps only values that are DocumentMarkupEntity instances.
 */
package fleet.frontend.code.daemon

import fleet.frontend.document.DocumentMarkupEntity

private val DocumentMarkupFilter = { it: Any -> it is DocumentMarkupEntity }
