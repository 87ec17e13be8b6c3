package fleet.frontend.code.documentation

import fleet.protocol.code.daemon.DaemonApi

/**
 * A problem of the daemon's markup as the documentation popup and the tooltips show it: its
 * description and severity, the quick fixes that the markup offers, and the id of its markup
 * interval (null where it comes from no interval).
 */
data class DaemonTooltipData(
  val description: String,
  val severity: DaemonApi.Severity,
  val quickFixes: List<DaemonApi.QuickFix>,
  val intervalId: Any?,
)
