/*
 * Highlights the text placeholders of every editor, `<#label#>`, and folds each into its label.
 * One PlaceholdersHighlighterEntity per editor folds the editor's events into its markup: a change
 * of the text (TextBodyChanged) rescans the lines that it touched; folds that the user expanded by
 * hand (FoldingsRemovedManually) stay expanded, while their highlight stays.
 */
package fleet.frontend.code.highlighting

import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Fold
import andel.operation.CapturedTextRange
import andel.operation.Op
import andel.operation.Operation
import andel.operation.bridge
import andel.text.TextRange
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.common.document.timestamp
import fleet.frontend.editor.EditorLayoutEntity
import fleet.frontend.editor.layout
import fleet.kernel.change
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.worker
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import noria.model.components.editor.MarkupData
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.editorScheme

/** What happens to an editor that its placeholder highlighter follows. */
internal sealed class PlaceholderEvent

/** The user expanded the folds [foldIds] by hand. */
internal data class FoldingsRemovedManually(val foldIds: Set<Long>) : PlaceholderEvent()

/** What a highlighter keeps besides its folds: the next id to give, and the placeholders whose folds the user expanded. */
internal data class PlaceholderHighlighterInfo(val nextId: Long, val expanded: Set<Long>)

/** The highlight of a text placeholder. */
internal data class PlaceholderHighlight(val label: String) : MarkupData {
  override fun attributesKey(): TextAttributesKey = editorScheme.snippet

  override val priority: Int
    get() = 3
}

/** A folded text placeholder: its label shows in place of it. */
internal data class PlaceholderFold(val label: String) : Fold

private val placeholderPattern = Regex("<#([^\\n]+?)#>")

fun ContributionScope.installGlobalPlaceholderHighlighterMachinery() {
  register(PlaceholdersHighlighterEntity)
  worker("placeholder highlighter") {
    EditorEntity.launchOnEachEntity { editor -> highlightPlaceholders(editor) }
  }
}

private suspend fun highlightPlaceholders(editor: EditorEntity) {
  val layout = editor.layout ?: return
  val highlighter = change {
    new(PlaceholdersHighlighterEntity) {
      it[PlaceholdersHighlighterEntity.editorAttr] = editor
      it[PlaceholdersHighlighterEntity.cachedFoldsAttr] = emptySet()
      it[PlaceholdersHighlighterEntity.infoAttr] = PlaceholderHighlighterInfo(1, emptySet())
    }
  }
  val manualRemovals = flow { layout.manuallyRemovedFoldings.collect(ManuallyRemovedFoldingsCollector(this)) }
  merge(textBodyChanges(editor), manualRemovals).collect { event ->
    change { if (highlighter.exists() && layout.exists()) highlighter.apply(this, layout, event) }
  }
}

/** A TextBodyChanged for the editor's text as it is, then one for each change, with the ranges that the change touched. */
private fun textBodyChanges(editor: EditorEntity): Flow<TextBodyChanged> = flow {
  var previous: andel.editor.Document? = null
  queryAsFlow { if (editor.exists()) editor.document.timestamp else null }.filterNotNull().collect {
    if (!editor.exists()) return@collect
    val document = editor.document.asDocument()
    val affected = previous?.let { touchedRanges(bridge(it, document.edits)) } ?: listOf(TextRange(0, document.text.charCount))
    emit(TextBodyChanged(document.text, document.timestamp, affected.map { CapturedTextRange(document, it) }))
    previous = document
  }
}

/** Where [operation] inserted text, and where it deleted some, in the text that it makes. */
private fun touchedRanges(operation: Operation): List<TextRange> {
  var position = 0L
  val ranges = mutableListOf<TextRange>()
  for (op in operation.ops) {
    when (op) {
      is Op.Retain -> position += op.len
      is Op.Insert -> {
        ranges.add(TextRange(position, position + op.text.length))
        position += op.text.length
      }
      is Op.Delete -> ranges.add(TextRange(position, position))
    }
  }
  return ranges
}

private fun PlaceholdersHighlighterEntity.apply(changeScope: ChangeScope, layout: EditorLayoutEntity, event: PlaceholderEvent) = with(changeScope) {
  when (event) {
    is TextBodyChanged -> {
      // a newer change follows, with its own event
      if (editor.document.timestamp != event.documentTimestamp) return@with
      val text = event.newText.toString()
      val document = editor.document.asDocument()
      val lines = event.affectedRanges.map { it.rebase(document) }.map { range ->
        TextRange(text.lastIndexOf('\n', (range.start - 1).toInt()) + 1, text.indexOf('\n', range.end.toInt()).let { if (it < 0) text.length else it })
      }
      fun touched(interval: Interval<Long, *>) = lines.any { interval.from <= it.end && interval.to >= it.start }
      val markup = layout.editorMarkup
      val kept = markup.intervals.asIterable().filter { it.data !is PlaceholderHighlight || !touched(it) }
      var nextId = info.nextId
      val found = lines.flatMap { line -> placeholderPattern.findAll(text.substring(line.start.toInt(), line.end.toInt())).map { line.start to it }.toList() }
        .distinctBy { (lineStart, match) -> lineStart + match.range.first }
        .map { (lineStart, match) ->
          Interval<Long, MarkupData>(nextId++, lineStart + match.range.first, lineStart + match.range.last + 1, false, false, PlaceholderHighlight(match.groupValues[1]))
        }
      val placeholders = (kept + found).filter { it.data is PlaceholderHighlight }
      val expanded = info.expanded.filterTo(HashSet()) { id -> placeholders.any { it.id == id } }
      val folds = placeholders.filter { it.id !in expanded }
        .map { Interval<Long, Fold>(it.id, it.from, it.to, false, false, PlaceholderFold((it.data as PlaceholderHighlight).label)) }
      val otherFolds = markup.folds.asIterable().filter { it.id !in cachedFolds }
      layout[EditorLayoutEntity.EditorMarkupAttr] = markup.copy(
        intervals = Intervals.keepingCollapsed().fromIntervals(kept + found),
        folds = Intervals.keepingCollapsed().fromIntervals(otherFolds + folds),
      )
      this@apply[PlaceholdersHighlighterEntity.cachedFoldsAttr] = folds.map { it.id }.toSet()
      this@apply[PlaceholdersHighlighterEntity.infoAttr] = PlaceholderHighlighterInfo(nextId, expanded)
    }
    is FoldingsRemovedManually -> {
      val removed = event.foldIds.intersect(cachedFolds)
      this@apply[PlaceholdersHighlighterEntity.cachedFoldsAttr] = cachedFolds - removed
      this@apply[PlaceholdersHighlighterEntity.infoAttr] = info.copy(expanded = info.expanded + removed)
    }
  }
}
