/*
 * Converts an AnalysisStatus into EditorAnalysisTestData, mapping each problem to its description
 * and offset. Daemon error strings come first among the errors, each with offset 0.
 */
package fleet.frontend.code.daemon.ui

fun AnalysisStatus.toTestData() : EditorAnalysisTestData {
  return EditorAnalysisTestData(
    finished = analysisFinished,
    errors = (daemonErrors.map { EditorAnalysisTestData.AnalysisEntry(it, 0) } +
               errors.map { EditorAnalysisTestData.AnalysisEntry(it.description, it.offset) }),
    warnings = warnings.map { EditorAnalysisTestData.AnalysisEntry(it.description, it.offset) },
    weakWarnings = weakWarnings.map { EditorAnalysisTestData.AnalysisEntry(it.description, it.offset) },
  )
}
