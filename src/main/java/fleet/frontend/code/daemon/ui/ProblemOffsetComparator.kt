/*
 * Orders problems by ascending offset, using compareValues on their offset fields.
 */
package fleet.frontend.code.daemon.ui

class ProblemOffsetComparator : Comparator<ProblemData> {
  override fun compare(a: ProblemData, b: ProblemData): Int {
    return compareValues(a.offset, b.offset)
  }

}
