/*
 * Tests a severity against a chosen set: an empty set accepts every severity, otherwise only
 * members pass.
 */
package fleet.frontend.code.daemon

import fleet.frontend.editor.components.ProblemSeverity

internal class ProblemSeverityFilter(private val filters: Set<ProblemSeverity>) : (ProblemSeverity) -> Boolean {
  override fun invoke(severity: ProblemSeverity): Boolean {
    return filters.isEmpty() || filters.contains(severity)
  }
}
