/*
 * Builds an editor's analysis status from the problem intervals that daemons attach to its
 * document, plus frontend markup, and smooths that status for display. analysisStatus gathers the
 * daemon entities and computes bucketed problem lists into a durable cell. A background effect
 * recomputes that cell whenever the problem or markup inputs change, and the result is merged with
 * the daemons' finished flags and errors. The problemData helpers sort intervals by severity into
 * ProblemData lists and count daemon markup as errors. The two computeStatusForRendering variants
 * keep a previously finished status visible while a new run is in progress.
 */
package fleet.frontend.code.daemon.ui

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.intervals.IntervalsQuery

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.location
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.frontend.code.DocumentFrontendMarkupEntity
import fleet.frontend.code.daemon.DaemonMarkupData
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.components.Problem
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.ui.db.durableState

import noria.Cell
import noria.NoriaContext
import noria.state
import noria.model.components.editor.MarkupData
import noria.ui.core.OffshoreContext

import kotlinx.coroutines.delay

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

@Composable
fun NoriaContext.analysisStatus(editor: EditorEntity): AnalysisStatus? {
  // The durable cell below is stored on editor.layout, and its editor.layout!! depends on this
  // early return.
  if (editor.layout == null) return null
    val daemons = entities(DocumentComponentEntity.DocumentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>().toList()
  // null when there are no daemons at all
  val daemonsFinished = daemons.map { it.finished }.takeIf { it.isNotEmpty() }?.all { it }
  val daemonErrors = daemons.mapNotNull { it.error }
  // This exact instance is compared by identity later: while the cell still holds it, no produced
  // result exists yet.
  val initialValue = FileProblems(emptyList(), emptyList(), emptyList(), emptyList())
  val allProblems = daemons.mapNotNull { it.problems }

    val markups = entities(DocumentComponentEntity.DocumentAttr, editor.document).filterIsInstance<DocumentFrontendMarkupEntity>()
    // At most one frontend markup component may exist per document. Two or more throw
    // IllegalArgumentException naming the first two.
    require(markups.size <= 1) { "Collection contains more than one matching element: ${markups[0]}, ${markups[1]}" }
    val markup = markups.singleOrNull()?.intervals

  // The cell is keyed by a name that includes the file address, and it is recomputed in a
  // background effect when allProblems or markup change. Frontend markup problems are appended to
  // the errors list.
  val problems = produceDurableCell(
    deps = arrayOf(allProblems, markup),
    initialValue = initialValue,
    entity = editor.layout!!,
    name = "analysisStatus" + editor.document.location?.fileAddress,
    produce = {
      val (weakWarnings, warnings, errors, aiWarnings) = allProblems.problemData()
      val frontendMarkupData: List<ProblemData> = markup?.problemData() ?: emptyList()
      FileProblems(weakWarnings, warnings, errors + frontendMarkupData, aiWarnings)
    },
  ).read()

  // With no daemons the result is null. Example: with daemons [true, true] and the cell still at
  // its initial value, the status is unfinished and empty, so no finished state shows before
  // results exist.
  return if (daemonsFinished != null) {
    if (problems === initialValue && daemonsFinished) {
      AnalysisStatus(false, daemonErrors, emptyList(), emptyList(), emptyList(), emptyList())
    } else {
      val (weakWarnings, warnings, errors, aiWarnings) = problems
      AnalysisStatus(daemonsFinished, daemonErrors, weakWarnings, warnings, errors, aiWarnings)
    }
  } else {
    null
  }
}


/**
 * Flattens every Intervals in the list and appends each interval to one of four lists chosen by
 * its severity, keeping iteration order.
 */
fun List<Intervals<Long, Problem>>.problemData(): FileProblems {
  val weakWarnings = mutableListOf<ProblemData>()
  val warnings = mutableListOf<ProblemData>()
  val errors = mutableListOf<ProblemData>()
  val aiFixableWarnings = mutableListOf<ProblemData>()
  asSequence().flatMap { it.asIterable().asSequence() }.forEach { interval ->
    when (interval.data.severity) {
      ProblemSeverity.Error -> errors.add(interval.listProblem())
      ProblemSeverity.Warning -> warnings.add(interval.listProblem())
      ProblemSeverity.WeakWarning -> weakWarnings.add(interval.listProblem())
        ProblemSeverity.AI -> aiFixableWarnings.add(interval.listProblem())
    }
  }
  return FileProblems(weakWarnings, warnings, errors, aiFixableWarnings)
}

/**
 * Combines the interval's start offset and id with the problem's description and severity.
 */
private fun Interval<Long, Problem>.listProblem(): ProblemData {
  return ProblemData(from, id, data.description, data.severity)
}

/**
 * Only DaemonMarkupData entries become problems, always with Error severity and an empty
 * description when none is set. Any other markup is skipped.
 */
fun IntervalsQuery<Long, out MarkupData>.problemData(): List<ProblemData> {
  return asIterable().mapNotNull {
    when (val data = it.data) {
      is DaemonMarkupData -> ProblemData(it.from, data.id, data.description ?: "", ProblemSeverity.Error)
      else -> null
    }
  }
}

// Keeps showing the last finished status for a second after a new analysis starts
@Composable
fun NoriaContext.computeStatusForRendering(analysisStatus: AnalysisStatus): AnalysisStatus {
  // The flag and the effect are both keyed on analysisFinished. The effect restarts on each change
  // and sets the flag after 1000 ms, which closes the window where the previous result may be
  // shown.
  val doNotShowPreviousStatus = state(analysisStatus.analysisFinished) { false }
  LaunchedEffect(analysisStatus.analysisFinished) {
    delay(1000L)
    doNotShowPreviousStatus.update { true }
  }
  // Overwritten on each composition with a finished status, so it holds the latest finished one.
  val previousFinishedState = state<AnalysisStatus?> { null }
  if (analysisStatus.analysisFinished) {
    previousFinishedState.update { analysisStatus }
  }
  val couldShowPreviousState = !doNotShowPreviousStatus.read()
  // Example: after a finished status F, a running status R is replaced by F during the first
  // second, and R itself is returned afterwards. If there was never a finished status, R is
  // returned.
  return when {
    analysisStatus.analysisFinished -> analysisStatus
    couldShowPreviousState -> previousFinishedState.read() ?: analysisStatus
    else -> analysisStatus
  }
}


// Shows the last finished status while a new analysis is running
@Composable
fun NoriaContext.computeStatusForRenderingTODO(analysisStatus: AnalysisStatus, document: DocumentEntity
): AnalysisStatus {
  // Unlike the variant above, there is no time limit: the last finished status is returned for as
  // long as the analysis keeps running.
  val previousFinishedState = state<AnalysisStatus?> { null }
  LaunchedEffect(analysisStatus.analysisFinished) {
    if (analysisStatus.analysisFinished) {
      previousFinishedState.update { analysisStatus }
    }
  }
  if (analysisStatus.analysisFinished) {
    previousFinishedState.update { analysisStatus }
  }
  return when {
    analysisStatus.analysisFinished -> analysisStatus
    else -> previousFinishedState.read() ?: analysisStatus
  }
}

/**
 * Gets the durable cell stored on entity under name, creating it with initialValue when absent. A
 * background effect keyed on deps writes each produce result into it. With resetInitialValue, the
 * cell is reset to initialValue first, so readers see it during production.
 */
@Composable
private fun <T : Any> NoriaContext.produceDurableCell(
  deps: Array<Any?>,
  initialValue: T,
  resetInitialValue: Boolean = false,
  entity: Entity,
  name: String,
  produce: suspend OffshoreContext.() -> T,
): Cell<T> {
  val cell = durableState(entity, name) { initialValue }
  LaunchedBackgroundEffect(*deps) {
    if (resetInitialValue) cell.update { initialValue }
    val newValue = produce(OffshoreContext)
    cell.update { newValue }
  }
  return cell
}
