/*
 * Keeps two per-editor pieces of state in step with the primary caret: the highlighted usages of
 * the identifier under it and the problem selected in the problems view. Each public entry point
 * launches one subscription per visible editor. Each subscription queries caret state, debounces
 * it by 50 ms and then writes entities inside `change`. Highlights come from the first daemon
 * service that returns a non-empty result and are stored as intervals on one `CursorMarkup` per
 * document. When only the caret moved, the existing intervals are reused and just the usages
 * postline is moved or cleared.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.text.Text
import andel.text.TextRange
import andel.text.textLines

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity

import fleet.api.FileDescriptor
import fleet.api.SymbolLocation
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.location
import fleet.common.util.rebase
import fleet.frontend.FeatureFlags
import fleet.frontend.code.DocumentFrontendMarkupEntity
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.getVisibleEditors
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.lang.CursorMarkup
import fleet.frontend.lang.findCursorMarkup
import fleet.frontend.lang.getSyntaxes
import fleet.frontend.lang.wordUnderCaret
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.asQuery
import fleet.kernel.rete.collectMatches
import fleet.kernel.rete.each
import fleet.kernel.rete.filterNotNull
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.matchesFlow
import fleet.kernel.rete.queryNotNull
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.client.durable
import fleet.rpc.core.AssumptionsViolatedException
import fleet.util.async.catching
import fleet.util.logging.KLoggers
import fleet.util.nextLongValue
import fleet.util.singleOrNullOrThrow

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.debounce

import noria.model.components.editor.editorScheme

/**
 * Only editors whose document yields daemon services get a subscription, and each service is
 * wrapped through the plugin scope's proxy before use.
 */
public suspend fun subscribeForHighlightingUnderCaret(pluginScope: PluginScope) {
  each(DocumentEntity).getVisibleEditors()
    .mapNotNull { editor ->
      editor?.let { it to it.document.daemonServices() }
    }.launchOnEach { (editor, services) ->
      durable {
        editor.subscribeForHighlightingUnderCaret(services.map { pluginScope.proxy(it) })
      }
    }
}

public suspend fun subscribeForProblemUnderCaret() {
  each(DocumentEntity).getVisibleEditors().filterNotNull().launchOnEach { editor ->
    editor.subscribeForProblemUnderCaret()
  }
}

@OptIn(FlowPreview::class)
private suspend fun EditorEntity.subscribeForProblemUnderCaret() {
  // The query matches only while the caret offset differs from the view's `currentOffset`, so
  // writing that offset below ends the match until the caret moves again.
  queryNotNull {
    val caretOffset = multiCaret.primaryCaret.offset
    entity(ProblemsViewEntity.editorAttr, this)
      ?.takeIf { problemView -> problemView.currentOffset != caretOffset }
      ?.let { problemView -> caretOffset to problemView }
  }.matchesFlow().debounce(50).collectMatches { (newOffset, problemsView) ->
    change {
      problemsView.currentOffset = newOffset
      problemsView.selectedProblemId = firstProblemIdUnderCaret(newOffset)
    }
  }
}

/**
 * Searches the daemon entities' problem intervals at the offset first and returns the id of the
 * first one whose severity passes `filter`; a null filter accepts every severity. Otherwise it
 * falls back to the frontend markup, whose intervals are treated as error-level data, and returns
 * null when nothing matches.
 */
public fun EditorEntity.firstProblemIdUnderCaret(offset: Long, filter: ((ProblemSeverity) -> Boolean)? = null): Long? {
  val documentComponentEntities = entities(DocumentComponentEntity.documentAttr, this.document)
  documentComponentEntities.filterIsInstance<DocumentDaemonEntity>().forEach { entity ->
    entity.problems?.query(offset, offset)?.filter { filter?.invoke(it.data.severity) ?: true }?.firstOrNull()?.data?.id?.let { return it }
  }
  // True when `filter` is null or accepts `Error`, so the fallback runs only for callers that want
  // errors.
  if (filter?.let { it(ProblemSeverity.Error) } != false) {
    // At most one frontend markup entity per document is expected, since `singleOrNullOrThrow`
    // throws on several.
    val entity = documentComponentEntities.filterIsInstance<DocumentFrontendMarkupEntity>().singleOrNullOrThrow() ?: return null
    entity.intervals?.query(offset, offset)?.forEach { interval ->
      (interval.data as? DaemonMarkupData)?.id?.let { return it }
    }
  }
  return null
}

@OptIn(FlowPreview::class)
private suspend fun EditorEntity.subscribeForHighlightingUnderCaret(services: List<DaemonApi>) {
  // Compared against each new emission so that an edit forces a full refresh, while pure caret
  // moves reuse the stored intervals.
  var lastText: Text? = null
  this.asQuery().map { editor ->
    Triple(editor.multiCaret.primaryCaret.offset, editor.document.text, editor.completionPopupShown)
  }.matchesFlow().debounce(50).collectMatches { (offset, text, completionPopupShown) ->
    if (completionPopupShown) {
      // Returning here skips the update of `lastText`, so an edit made while the popup was open
      // still forces a refresh once it closes.
      return@collectMatches
    }

    if (text != lastText) {
      updateCursorMarkup(services)
    }
    else {
      val cursorMarkup = findCursorMarkup(this.document)
      val highlightedUsages = cursorMarkup?.intervals
      // The postline set holds at most one interval, the usage under the caret.
      val previouslyHighlightedUsage = cursorMarkup?.postlines?.asIterable()?.singleOrNullOrThrow()

      val currentlyHighlightedUsage = highlightedUsages?.query(offset, offset)?.firstOrNull()

      // The caret has left every highlighted usage, so the stale postline is dropped and the
      // services are asked again.
      if (currentlyHighlightedUsage == null) {
        if (cursorMarkup != null) {
          change {
            cursorMarkup[DocumentMarkupEntity.postlinesAttr] = null
          }
        }
        updateCursorMarkup(services)
      }
      else if (previouslyHighlightedUsage != null && currentlyHighlightedUsage.id != previouslyHighlightedUsage.id) {
        change {
          // move the usages postline onto the usage now under the caret
          cursorMarkup?.let {
            it[DocumentMarkupEntity.postlinesAttr] = Intervals.keepingCollapsed().fromSingle(
              currentlyHighlightedUsage.from, currentlyHighlightedUsage.to, currentlyHighlightedUsage.id,
              previouslyHighlightedUsage.data, currentlyHighlightedUsage.greedyLeft, currentlyHighlightedUsage.greedyRight)
          }
        }
      }
    }
    lastText = text
  }
}

private suspend fun EditorEntity.updateCursorMarkup(services: List<DaemonApi>) {
  try {
    val syntaxes = document.getSyntaxes()
    // Uses the first syntax whose current AST has a word under the caret; with none, the result is
    // empty, which clears the highlights.
    val ast = syntaxes?.map { it.getActualAst() }?.firstOrNull { ast ->
      this@updateCursorMarkup.wordUnderCaret(ast) != null
    }
    val result = if (ast == null) emptyList()
    else {
      val caret = this@updateCursorMarkup.multiCaret.primaryCaret.offset
      val symbolLocation = SymbolLocation(document.location() as FileDescriptor,
                                          TextRange(caret, caret),
                                          guessVisibleRange(document.text, caret))
      // Services are tried in order and the first non-empty answer wins. A failing service is
      // logged and skipped, and if every service fails or returns nothing, the result is an empty
      // list.
      services.firstNotNullOfOrNull { service ->
        catching { service.highlightIdentifier(symbolLocation).takeIf { it.isNotEmpty() } }.also {
          it.exceptionOrNull()?.let {
            KLoggers.logger(DaemonApi::class).warn(it) { "Error while highlighting identifier $symbolLocation" }
          }
        }.getOrNull()
      } ?: emptyList()
    }

    change {
      getOrCreateCursorMarkup(this@updateCursorMarkup, result)
    }
  }
  catch (e: AssumptionsViolatedException) {
    // ignored
  }
}

private fun ChangeScope.getOrCreateCursorMarkup(editorEntity: EditorEntity, result: List<DaemonApi.IdentifierHighlight>): CursorMarkup {
  val intervals = Intervals.keepingCollapsed().fromIntervals(result.map { highlight ->
    val targetRange = highlight.symbolLocation.rebase().targetRange
    // Each highlight gets a fresh id, which the caret-move branch compares to tell usages apart.
    val id = nextLongValue()
    Interval(id, targetRange.start, targetRange.end, false, false, editorScheme.identifierUnderCaret)
  })

  // The postline is built only when the flag is on and the caret lies inside a highlighted usage.
  // For example, with three highlights and the caret in the second, it covers that usage and
  // carries `IdentifierUsagesPostline(3)`.
  val postlines = if (FeatureFlags.showIdentifierUsagesPostline) run {
    val currentOffset = editorEntity.multiCaret.primaryCaret.offset
    val usageUnderLead = intervals.query(currentOffset, currentOffset).firstOrNull()
    usageUnderLead?.let { usage ->
      Intervals.keepingCollapsed().fromSingle(usage.from, usage.to, usage.id, IdentifierUsagesPostline(result.size), usage.greedyLeft, usage.greedyRight)
    }
  } else null

  val cursorMarkup = findCursorMarkup(editorEntity.document)
  // One markup per document is reused when it exists. Every attribute is rewritten, so a reused
  // markup and a new one end up with the same layer, name and owners.
  return if (cursorMarkup != null) {
    cursorMarkup.also {
      it[DocumentComponentEntity.documentAttr] = editorEntity.document
      it[EditorComponentEntity.editorAttr] = editorEntity
      it[DocumentMarkupEntity.intervalsAttr] = intervals
      it[DocumentMarkupEntity.postlinesAttr] = postlines
      it[DocumentMarkupEntity.layerAttr] = -100
      it[DocumentMarkupEntity.debugNameAttr] = "Selection under cursor"
    }
  }
  else {
    withDefaultPart(defaultPart) {
      new(CursorMarkup) {
        it[DocumentComponentEntity.documentAttr] = editorEntity.document
        it[EditorComponentEntity.editorAttr] = editorEntity
        it[DocumentMarkupEntity.intervalsAttr] = intervals
        it[DocumentMarkupEntity.postlinesAttr] = postlines
        it[DocumentMarkupEntity.layerAttr] = -100
        it[DocumentMarkupEntity.debugNameAttr] = "Selection under cursor"
      }
    }
  }
}

/**
 * Number of lines taken on each side of the caret's line.
 */
private const val VISIBLE_LINE_RANGE: Int = 50

private fun guessVisibleRange(
  text: Text,
  caret: Long,
): TextRange {
  val view = text.view()
  val lines = view.textLines()
  val centerLine = lines.atCharOffset(caret)
  val startLine = maxOf(0L, centerLine.lineNumber - VISIBLE_LINE_RANGE)
  val endLine = minOf(text.lineCount - 1, centerLine.lineNumber + VISIBLE_LINE_RANGE)
  return TextRange(lines[startLine].fromChar, lines[endLine].toCharExcludingSeparator)
}
