/*
 * Builds a lookup from each problem's id to its list index.
 */
package fleet.frontend.code.daemon.ui

import noria.NoriaContext

internal class ProblemsIndexCell(
  private val all: List<ProblemData>,
) : (NoriaContext) -> Map<Any, Int> {
  override fun invoke(cell: NoriaContext): Map<Any, Int> {
    // When ids repeat, the last index wins: ids a, b, a give a=2, b=1.
    return all.indices.associateBy { all[it].id }
  }
}
