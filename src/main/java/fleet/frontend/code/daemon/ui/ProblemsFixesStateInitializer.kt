/*
 * Supplies the starting fixes pair: -1L with no fix list yet.
 */
package fleet.frontend.code.daemon.ui

internal object ProblemsFixesStateInitializer : () -> Pair<Long, List<DaemonFix>?> {
  override fun invoke(): Pair<Long, List<DaemonFix>?> {
    return -1L to null
  }
}
