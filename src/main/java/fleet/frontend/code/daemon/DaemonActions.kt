package fleet.frontend.code.daemon

import andel.editor.Caret
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.operation.captureOffset
import andel.operation.rebaseOrNull

import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.asDocument
import fleet.common.document.documentCodeProfile
import fleet.common.code.navigation.WorkspaceNavigationApi
import fleet.common.log
import fleet.common.topology.all
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.InternalAction
import fleet.frontend.actions.actions
import fleet.frontend.code.daemon.ui.altEnterAction
import fleet.frontend.code.daemon.ui.createProblemsViewEntity
import fleet.frontend.code.daemon.ui.updateProblemsViewEntity
import fleet.frontend.code.documentation.fetchMarkupTooltip
import fleet.frontend.code.documentation.tryShowDocumentationTooltip
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.editor.hoverHandler
import fleet.frontend.editor.hyperlinkSelector
import fleet.frontend.editor.isShared
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.navigate
import fleet.frontend.editor.actions.hasMeaningfulPopups
import fleet.frontend.editor.components.Problem
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.ProblemsViewReports
import fleet.frontend.editor.components.closeAllPopupsExcept
import fleet.frontend.lang.findCursorMarkup
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.change
import fleet.kernel.withEntities
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.core.retry
import fleet.util.Os
import fleet.util.incrementAndGet
import fleet.util.singleOrNullOrThrow
import fleet.util.logging.KLoggers

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.delay

import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.FleetActionIds
import noria.model.buildAction
import noria.model.components.editor.HoverableKind
import noria.model.components.editor.IEditorViewport
import noria.model.components.editor.MarkupData
import noria.model.components.editor.editorScheme
import noria.ui.components.editor.EditorHoverData
import noria.ui.components.list.Direction

internal val logger = KLoggers.logger(DaemonApi::class)

/**
 * Resolves the editor entity for the coroutine and runs selectNextErrorChange inside a single
 * change transaction, so the whole move is committed at once.
 */
internal suspend fun selectNextError(editor: EditorEntity, direction: Direction) {
  withEntities(editor) {
    change {
      selectNextErrorChange(editor, direction)
    }
  }
}

/**
 * Each interval source yields at most one candidate: forward, the first filtered problem starting
 * strictly after selectionEnd, or else the first filtered one in the whole document (wrap-around);
 * backward, the first filtered hit from a reversed query up to selectionStart - 1, or else from
 * the whole document. Sources with no matching interval drop out through mapNotNull. Example:
 * caret selectionEnd 50, source A has problems at 30 and 70, source B only at 10; forward gives
 * candidates 70 and 10, and 70 wins.
 */
private fun findNextProblemOffset(problems: List<Intervals<Long, *>>, direction: Direction, caret: Caret, filter: (ProblemSeverity) -> Boolean = { true }): Long? {
  val candidates = problems.mapNotNull { problemsIntervals ->
    if (direction == Direction.Forward) {
      (
        problemsIntervals.query(caret.position.selectionEnd + 1, Long.MAX_VALUE)
          .filter { it.from > caret.position.selectionEnd }
          .filter { passesFilter(it.data, filter) }
          .firstOrNull() ?:
        problemsIntervals.query(0, Long.MAX_VALUE)
          .filter { passesFilter(it.data, filter) }
          .firstOrNull())
    } else {
      (
        problemsIntervals.queryReversed(0, (caret.position.selectionStart - 1).coerceAtLeast(0))
          .filter { passesFilter(it.data, filter) }
          .firstOrNull() ?:
        problemsIntervals.queryReversed(0, Long.MAX_VALUE)
          .filter { passesFilter(it.data, filter) }
          .firstOrNull())
    }
  }
  // a source's hit past the caret beats another's that wrapped around
  val result = (if (direction == Direction.Forward) {
    (candidates.filter { it.from > caret.position.selectionEnd }.ifEmpty { candidates }).minByOrNull {it.from}
  } else {
    (candidates.filter { it.from < caret.position.selectionStart }.ifEmpty { candidates }).maxByOrNull {it.from}
  })
  // When every source wrapped around, the fallback picks the smallest (forward) or largest
  // (backward) start among the wrapped candidates; null means no source had a matching problem.
  return if (result != null && (result.data is Problem || result.data is DaemonMarkupData)) result.from else null
}

/**
 * Problem intervals are checked by their own severity, DaemonMarkupData always counts as Error,
 * and any other interval data never matches, so unrelated markup in a source is skipped.
 */
private fun passesFilter(data: Any?, filter: (ProblemSeverity) -> Boolean): Boolean {
  return when (data) {
    is Problem -> filter(data.severity)
    is DaemonMarkupData -> filter(ProblemSeverity.Error)
    else -> false
  }
}

/**
 * Three cases: with no live view it may navigate unfiltered and then opens the view; with a view
 * and the caret off any problem it navigates with the view's filters; with the caret on a problem
 * it leaves navigation to the open view.
 */
internal fun ChangeScope.createOrUpdateProblemsViewAndNavigateToNextProblem(
  editor: EditorEntity,
  problems: List<Intervals<Long, Any?>>,
  direction: Direction,
) {
  var problemsView = entity(ProblemsViewEntity.EditorAttr, editor)
  // A view already marked closing is deleted and logged as closed, then treated as absent, so this
  // call opens a fresh view instead of reusing one being torn down.
  if (problemsView?.closing == true) {
    delete(problemsView)
    log(ProblemsViewReports.closedEvent)
    problemsView = null
  }
  // The problem id at the primary caret decides whether a jump is needed; when the caret already
  // sits on a problem, the caret is not moved here.
  val problemIdUnderCaret = editor.run { firstProblemIdUnderCaret(multiCaret.primaryCaret.offset) }
  when {
    problemsView == null -> {
      if (problemIdUnderCaret == null) {
        // No filters exist yet for a new view, so the search uses the default filter that accepts
        // every severity.
        findNextProblemOffset(problems, direction, editor.multiCaret.primaryCaret)?.let { nextOffset ->
          editor.navigate(this, nextOffset, nextOffset)
        }
      }
      createProblemsViewEntity(editor)
      log(ProblemsViewReports.openedEvent)
    }
    // An empty filter set means show everything; otherwise only severities in the set are eligible
    // targets.
    problemIdUnderCaret == null -> {
      val filters = problemsView.filters
      findNextProblemOffset(problems, direction, editor.multiCaret.primaryCaret) {
        if (filters.isEmpty()) true
        else filters.contains(it)
      }?.let { nextOffset -> editor.navigate(this, nextOffset, nextOffset) }
      // The view is refreshed with the same filter set it already had, after the caret may have
      // moved.
      updateProblemsViewEntity(problemsView, filters)
    }
    else -> problemsView.directionChannel.trySend(direction)
  }
}

/**
 * Uses the intervals of the cursor markup returned by findCursorMarkup and returns without any
 * change when there is no markup or no intervals.
 */
internal suspend fun selectNextHighlightedUsage(editor: EditorEntity, forward: Boolean) {
  withEntities(editor) {
    val caret = editor.multiCaret.primaryCaret
    val markup = editor.document.findCursorMarkup()
    val usages = markup?.intervals ?: return@withEntities
    val usage = if (forward) {
      //find next usage which is after the current caret position or just the first one
      usages.query(caret.position.selectionEnd + 1, Long.MAX_VALUE).filter(forwardUsageFilter(caret)).firstOrNull()
        ?: usages.query(0, Long.MAX_VALUE).firstOrNull()
    }
    else {
      //find previous usage which is before the current caret position or just the last one
      usages.queryReversed(0, (caret.position.selectionStart - 1).coerceAtLeast(0)).filter(backwardUsageFilter(caret)).firstOrNull()
        ?: usages.queryReversed(0, Long.MAX_VALUE).firstOrNull()
    }

    // The caret change is written only when a usage was found; an empty interval set leaves the
    // editor untouched.
    if (usage != null) {
      change {
        highlightedUsageChange(editor, usage.from)
      }
    }
  }
}

/**
 * Registers the hover handler and the hyperlink modifier selector before the action list, so hover
 * events reach performEditorHover.
 */
fun ContributionScope.daemonActions() {
  hoverHandler(::performEditorHover)
  hyperlinkSelector(::hoverHyperLinkSelector)

  actions(
    buildAction(FleetActionIds.NextProblem.id, "Go to Next Problem", nextProblemBlock),

    buildAction(FleetActionIds.PrevProblem.id, "Go to Previous Problem", previousProblemBlock),

    buildAction(ActionId("editor/go-to-next-highlighted-usage"), "Go to Next Highlighted Usage") {
      // The usage actions are bound to the last focused editor, and their availability is computed
      // through smartModeDynamic.
      val lastEditorEntity = required(FleetDataKeys.lastEditorEntity)
      shortcut(CommonTrigger.NextUsage)
      smartModeDynamic(nextUsageDynamic(lastEditorEntity, this@daemonActions)) },

    buildAction(ActionId("editor/go-to-previous-highlighted-usage"), "Go to Previous Highlighted Usage") {
      val lastEditorEntity = required(FleetDataKeys.lastEditorEntity)
      shortcut(CommonTrigger.PrevUsage)
      smartModeDynamic(prevUsageDynamic(lastEditorEntity, this@daemonActions))

    },

    buildAction(ActionId("editor/show-tooltip"), "Show Editor Tooltip", showTooltipActionBlock),

    altEnterAction,

    buildAction(ActionId("editor/apply-primary-fix"), "Apply Primary Quick Fix") {
      shortcut(CommonTrigger.ApplyPrimaryQuickFix)
      // Unlike the usage actions, the quick-fix action requires the current editor entity rather
      // than the last one.
      val editorEntity = required(FleetDataKeys.editorEntity)
      callback(FixProblemAction(this@daemonActions, editorEntity))
    },

    InternalAction(ActionId("dump-daemon-internal-state"), "Dump Daemon Internal State", requires = setOf(FleetDataKeys.editorEntity), block = ::DumpDaemonStates)
  )
}

/**
 * Gathers every markup interval from all DocumentMarkupEntity components of the document that
 * covers the primary caret offset; returns null when the viewport cannot map that offset to a
 * point.
 */
internal fun buildHoverData(editor: EditorEntity, editorViewport: IEditorViewport, keyboardModifiers: PointerKeyboardModifiers): EditorHoverData? {
  val offset = editor.multiCaret.primaryCaret.offset

  val intervals = entities(DocumentComponentEntity.DocumentAttr, editor.document)
                    .asSequence()
                    .filterIsInstance<DocumentMarkupEntity>()
                    .flatMap { markup ->
                      markup.intervals?.query(offset, offset) ?: emptySequence()
                    }
                    .toList()

  val offsetPoint = editorViewport.offsetToPoint(offset) ?: return null

  return EditorHoverData(offset,
                         offsetPoint,
                         intervals,
                         false,
                         keyboardModifiers)
}

/**
 * Cmd is the hyperlink modifier on macOS and Ctrl elsewhere; with the modifier up, no hoverable
 * kind is selected.
 */
internal fun hoverHyperLinkSelector(pointerKeyboardModifiers: PointerKeyboardModifiers): HoverableKind? {
  val isHyperLinkModifierPressed = if (Os.INSTANCE.isMac) pointerKeyboardModifiers.isMetaPressed
  else pointerKeyboardModifiers.isCtrlPressed

  return if (isHyperLinkModifierPressed) HoverableKind.HyperLink
  else {
    null
  }
}

/**
 * Returns null when the editor is not shared, the document has no code profile or location, the
 * editor has no layout, or there is no single navigation profile; any of these means no backend
 * lookup.
 */
private suspend fun fetchHyperlinksFromBackend(
  editor: EditorEntity,
  offset: Long,
): List<Interval<Long, MarkupData>>? {
  if (!editor.isShared()) return null

  val documentCodeProfile = editor.document.documentCodeProfile ?: return null
  if (documentCodeProfile.location == null) return null

  val editorLayout = editor.layout ?: return null

  val profiles = all(WorkspaceNavigationApi)
  val singleProfile = profiles.singleOrNullOrThrow() ?: return null

  // The offset is captured against the current document before any suspension, so edits made while
  // awaiting the backend can be mapped forward.
  val capturedOffset = editor.document.asDocument().captureOffset(offset)

  val hyperlinks = retry {
    // Each retry rebases the captured offset onto the latest document; if that offset no longer
    // exists, the attempt yields an empty list instead of querying a stale position.
    val documentOffset = capturedOffset.rebaseOrNull(editor.document.asDocument()) ?: return@retry emptyList()
    val documentLocation = SourcePosition(editor.document, documentOffset)
    singleProfile.api.findHyperlinkReferences(documentLocation)
  }

  // Every hyperlink becomes a link-styled interval with a fresh id from EditorLayoutEntity.nextId,
  // so ids never clash with existing layout markup.
  val hyperlinkRegions = hyperlinks.map { hyperlink ->
    Interval(
      incrementAndGet(EditorLayoutEntity.nextId).toLong(),
      hyperlink.startOffset,
      hyperlink.endOffset,
      false,
      false,
      editorScheme.link
    )
  }

  change {
    // The layout may have been removed while awaiting the backend. Regions already overlapped by a
    // link interval are not added again, which keeps repeated hovers from stacking duplicates.
    if (editorLayout.exists()) {
      val currentMarkup = editorLayout.editorMarkup.intervals
      editorLayout[EditorLayoutEntity.EditorMarkupAttr] = editorLayout.editorMarkup.copy(
        intervals = currentMarkup.addIntervals(
          hyperlinkRegions.filterNot { hyperLinkInterval -> currentMarkup.query(hyperLinkInterval.from, hyperLinkInterval.to).any { it.data == editorScheme.link } }
        )
      )
    }
  }

  // Returns every fetched region, including those skipped above because the layout already had
  // them.
  return hyperlinkRegions
}


/**
 * A null hover hides the documentation popups. With the hyperlink modifier pressed, it fetches
 * links and passes them to the updater only when the fetch was possible, never showing a tooltip.
 * Any other hover goes on to the tooltip path.
 */
internal suspend fun performEditorHover(editor: EditorEntity, hoverData: EditorHoverData?, hoveredHyperlinkUpdater: (List<Interval<Long, MarkupData>>) -> Unit) {
  withEntities(editor) {
    if (hoverData == null) {
      hideDocumentationTooltips(editor)
      return@withEntities
    }

    if (hoverData.hyperLinkModifier) {
      val fetchedHyperLinks = fetchHyperlinksFromBackend(editor, hoverData.offset)
      if (fetchedHyperLinks != null) {
        hoveredHyperlinkUpdater(fetchedHyperLinks)
      }
      return@withEntities
    }

    tryShowTooltip(editor, hoverData)
  }
}

/**
 * Popups are checked both before and after the configured delay, because one may open during the
 * wait; in that case the tooltip is not shown.
 */
internal suspend fun tryShowTooltip(editor: EditorEntity, hoverData: EditorHoverData) {
  if (!queryFrontendSettings(EditorSettingsKeys.showTooltipOnHover)) return
  if (hasMeaningfulPopups(editor)) return

  // Hovering over no markup, or an event where only the modifier keys changed, closes the current
  // popups instead of starting a new delay.
  if (hoverData.intervals.isEmpty() || hoverData.onlyKeyboardModifiersChanged) {
    hideDocumentationTooltips(editor)
    return
  }
  else {
    val tooltipShowDelay = queryFrontendSettings(EditorRenderingSettingsKeys.hoverTooltipDelayMs).toDuration(DurationUnit.MILLISECONDS)
    delay(tooltipShowDelay)
  }

  if (hasMeaningfulPopups(editor)) return

  val tooltipAvailable = tryShowDocumentationTooltip(editor, hoverData)

  if (tooltipAvailable) return

  // Reached when no documentation tooltip could be shown, so stale popups from an earlier hover
  // are closed.
  hideDocumentationTooltips(editor)
}

/**
 * Adds hoveredError copies of the hovered error intervals to the layout markup, or removes all of
 * them when the hover has no error-severity tooltip.
 */
private suspend fun tryShowErrorHoverMarkup(editor: EditorEntity, hoverData: EditorHoverData) {
  val errorMarkup = fetchMarkupTooltip(hoverData.intervals).filter { it.severity == DaemonApi.Severity.ERROR }.takeIf { it.isNotEmpty() }
  if (errorMarkup != null) {
    val hasExistingMarkers = hoverData.intervals.any { it.data == editorScheme.hoveredError }

    // If the hover already covers a hoveredError interval, the highlight is in place and adding it
    // again would duplicate it.
    if (hasExistingMarkers) return

    change {
      entities(DocumentComponentEntity.DocumentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>().forEach { documentDaemonEntity ->
        errorMarkup.forEach { markup ->
          val interval = (markup.intervalId as? Long)?.let { documentDaemonEntity.intervals?.findById(it) }
          // Only markups whose intervalId is a Long and is found in a DocumentDaemonEntity's
          // intervals get highlighted; others are skipped.
          if (interval != null) {

            // The copy keeps the original range but gets a new layout id and hoveredError style,
            // so it can later be removed by id without touching the daemon's interval.
            val patchedIntervals = editor.layout?.editorMarkup?.intervals?.addIntervals(listOf(interval.copy(
              id = incrementAndGet(EditorLayoutEntity.nextId).toLong(),
              data = editorScheme.hoveredError
            )))

            if (patchedIntervals != null && editor.layout != null) {
              editor.layout?.set(EditorLayoutEntity.EditorMarkupAttr, editor.layout!!.editorMarkup.copy(intervals = patchedIntervals))
            }
          }
        }
      }
    }
  }
  else {
    editor.layout?.let { cleanupErrorHoverMarkup(it) }
  }
}

/**
 * Collects the ids of every hoveredError interval in the layout markup and removes them in one
 * change.
 */
private suspend fun cleanupErrorHoverMarkup(editorLayout: EditorLayoutEntity) {
  change {
    val currentErrorHoverIntervals = editorLayout.editorMarkup.intervals.asIterable().filter { it.data == editorScheme.hoveredError }
    val ids = currentErrorHoverIntervals.map { it.id }
    editorLayout[EditorLayoutEntity.EditorMarkupAttr] = editorLayout.editorMarkup.copy(intervals = editorLayout.editorMarkup.intervals.removeByIds(ids))
  }
}

/**
 * Closes every popup of the editor except those that documentationPopupFilter lets through, within
 * a single change.
 */
private suspend fun hideDocumentationTooltips(editor: EditorEntity) {
  change {
    closeAllPopupsExcept(editor, documentationPopupFilter)
  }
}
