/*
 * Ignores its input list and always returns the problems given at construction.
 */
package fleet.frontend.code.daemon.ui

private class ProblemsProvider(
    private val problems: List<ProblemData>
) : (List<ProblemData>) -> List<ProblemData> {

  override fun invoke(it: List<ProblemData>): List<ProblemData> = problems
}
