/*
 * Supplies the problems to display, which here is always none.
 */
package fleet.frontend.code.daemon.ui

/**
 * Each call of this lambda returns an empty ProblemData list.
 */
internal val ShownProblems: () -> List<ProblemData> = { emptyList<ProblemData>() }
