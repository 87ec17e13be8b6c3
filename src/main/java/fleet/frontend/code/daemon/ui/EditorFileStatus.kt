package fleet.frontend.code.daemon.ui

import fleet.frontend.editor.components.ProblemSeverity

private sealed class EditorFileStatus {
  data object Analyzing : EditorFileStatus()
  class WarnAbout(val daemonErrors: List<String>) : EditorFileStatus()
  class SomeProblemsFound(val infoItems: List<Pair<ProblemSeverity, Int>>, val reloading: Boolean) : EditorFileStatus()
  data object NoProblemsFound : EditorFileStatus()
}
