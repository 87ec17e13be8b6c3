/*
 * Holds problem lists split into weak warnings, warnings, errors and AI warnings.
 */
package fleet.frontend.code.daemon.ui

data class FileProblems(
    val weakWarnings: List<ProblemData>,
    val warnings: List<ProblemData>,
    val errors: List<ProblemData>,
    val aiWarnings: List<ProblemData>,
)
