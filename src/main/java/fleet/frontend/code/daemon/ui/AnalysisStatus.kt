package fleet.frontend.code.daemon.ui

data class AnalysisStatus(
  val analysisFinished: Boolean,
  val daemonErrors: List<String>,
  val weakWarnings: List<ProblemData>,
  val warnings: List<ProblemData>,
  val errors: List<ProblemData>,
  val aiWarnings: List<ProblemData>,
) {
  companion object {
    /** An analysis that runs and has found nothing yet. */
    val Running = AnalysisStatus(false, emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
  }
}
