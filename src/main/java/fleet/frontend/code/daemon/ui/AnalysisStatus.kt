package fleet.frontend.code.daemon.ui

data class AnalysisStatus(
  val analysisFinished: Boolean,
  val daemonErrors: List<String>,
  val weakWarnings: List<ProblemData>,
  val warnings: List<ProblemData>,
  val errors: List<ProblemData>,
  val aiWarnings: List<ProblemData>,
)
