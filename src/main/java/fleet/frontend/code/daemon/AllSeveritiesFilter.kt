/*
 * Holds a severity predicate that accepts every ProblemSeverity, so nothing is filtered out.
 */
package fleet.frontend.code.daemon

import fleet.frontend.editor.components.ProblemSeverity

private val AllSeveritiesFilter = { it: ProblemSeverity -> true }
