/*
 * Inserting snippets and living with them. A snippet's prefix before the caret picks it (from the
 * language's snippets, or from an external provider that is available); one match is inserted,
 * several open the snippet popup. Insertion replaces the prefix with the rendered body in one undo
 * group, marks the placeholders, the snippet's border and the current placeholder as markup of a
 * SnippetComponentEntity, and selects the first placeholder. The snippet's session then follows
 * the carets, redraws empty placeholders, ends the snippet when an undo goes past its insertion,
 * and acts on the snippet's side-effect events.
 */
package fleet.frontend.code.snippets

import andel.editor.CaretPosition
import andel.editor.MutableEditor
import andel.editor.replaceRange
import andel.intervals.Interval
import andel.intervals.Intervals
import andel.lines.Inlay
import andel.operation.captureOffset
import andel.text.TextRange
import andel.text.textLines
import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupReference
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.SnippetPlacementUndoGroupKey
import fleet.common.document.asDocument
import fleet.common.document.getUndoLog
import fleet.common.document.languageId
import fleet.frontend.actions.getLastEditorEntity
import fleet.frontend.code.CodePlugin
import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.edit
import fleet.frontend.editor.editorconfig.getEditorConfigs
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.multiCaret
import fleet.frontend.lang.commenter.commenter
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.plugins.misc.frontend.editor.actions.IgnoredLinesForTrimProviderEntity
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.VariableInformation
import fleet.protocol.code.snippets.PlacementSnippet
import fleet.util.UID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.model.PerformScope
import noria.model.components.editor.MarkupData
import noria.windowManagement.api.WindowManager

/** The text of the primary caret's line up to the caret. */
internal fun lineTextUpToCaret(editor: EditorEntity): String {
  val offset = editor.multiCaret.primaryCaret.offset
  val line = editor.document.text.view().textLines().atCharOffset(offset)
  return editor.document.text.view().string(line.fromChar.toInt(), offset.toInt())
}

/**
 * A prefix matches where the line ends with it; a prefix that starts with a word char also needs
 * no word char before it, so `log` matches after a space but not in `catalog`.
 */
internal fun prefixMatches(lineTextUpToCaret: String, prefix: String): Boolean {
  if (prefix.isEmpty() || !lineTextUpToCaret.endsWith(prefix)) return false
  val before = lineTextUpToCaret.getOrNull(lineTextUpToCaret.length - prefix.length - 1) ?: return true
  return !(before.isWordPart() && prefix.first().isWordPart())
}

private fun Char.isWordPart(): Boolean = isLetterOrDigit() || this == '_'

private fun languageSnippets(editor: EditorEntity, lineTextUpToCaret: String): List<SnippetWithPrefix> =
  snippetsByLanguage(editor.document.languageId).filter { prefixMatches(lineTextUpToCaret, it.prefix) }

/** Whether a snippet can be inserted at the caret: an external provider is available, or a snippet's prefix ends the line there. */
fun isSnippetAvailable(editor: EditorEntity): Boolean {
  val line = lineTextUpToCaret(editor)
  return availableExternalSnippetsProvider(editor, line) != null || languageSnippets(editor, line).isNotEmpty()
}

/** Inserts the snippet that matches at the caret; where several match, opens the snippet popup to choose. */
fun insertSnippetCallback(editor: EditorEntity): PerformScope.() -> Unit = {
  coroutineScope.launch {
    val line = lineTextUpToCaret(editor)
    val possibleSnippets = availableExternalSnippetsProvider(editor, line)?.snippets(editor, line) ?: languageSnippets(editor, line)
    when {
      possibleSnippets.size == 1 -> SingleSnippetInsertion(possibleSnippets, editor)()
      possibleSnippets.size > 1 -> change(SnippetPopupInsertion(editor, editor.multiCaret.primaryCaret.offset, possibleSnippets))
    }
  }
}

/** Inserts [snippet] in place of its prefix before the caret. */
suspend fun insertSnippetDescriptor(snippet: SnippetWithPrefix, editor: EditorEntity, scope: CoroutineScope): SnippetInsertionResult =
  insertSnippet(editor, snippet.snippet.body, snippet.prefix.length, snippet.snippet.indent, scope)

/** The snippet chosen in the popup: the popup closes, and the snippet is inserted. */
fun EditorEntity.insertSelectedSnippet(snippet: SnippetWithPrefix, scope: CoroutineScope) {
  val editor = this
  scope.launch {
    change { closeAllPopups(editor) }
    SelectedSnippetInsertion(snippet, editor, scope)()
  }
}

@JvmName("insertSelectedSnippetInto")
fun insertSelectedSnippet(editor: EditorEntity, snippet: SnippetWithPrefix, scope: CoroutineScope) =
  editor.insertSelectedSnippet(snippet, scope)

/** The snippet chosen in the popup drawn here: the popup closes, and the snippet is inserted in the last focused editor. */
suspend fun NoriaContext.insertSnippet(snippet: SnippetWithPrefix) {
  val editor = actionContext.getLastEditorEntity() ?: return
  change { closeAllPopups(editor) }
  insertSnippetDescriptor(snippet, editor, findPluginScope(CodePlugin))
}

/** Inserts a snippet that completion chose; completion has already removed what was typed. */
suspend fun insertSnippetFromCompletion(snippet: CompletionItem.Snippet, editor: EditorEntity, scope: CoroutineScope): SnippetInsertionResult =
  insertSnippet(editor, snippet.insertText, 0, snippet.indent, scope)

private fun hasSnippet(editor: EditorEntity): Boolean =
  entities(EditorComponentEntity.editorAttr, editor).any { it is SnippetComponentEntity }

/**
 * Replaces the [prefixLength] chars before the primary caret with the snippet [body], in one undo
 * group. A body without placeholders leaves the caret at its end; else the snippet goes live on
 * its first placeholder. With [indent], the body's further lines take the caret line's indent and
 * then the language's.
 */
internal suspend fun insertSnippet(editor: EditorEntity, body: String, prefixLength: Int, indent: Boolean, scope: CoroutineScope): SnippetInsertionResult {
  val inserted = change {
    if (!editor.exists()) return@change SnippetInsertionResult.Error
    if (hasSnippet(editor)) return@change SnippetInsertionResult.AlreadyPresent
    val caret = editor.multiCaret.primaryCaret
    val snippet = parseTextmateSnippet(body)
    snippet.resolveVariables(createTMVariableResolver(editor, caret, false, editor.document.commenter, WindowManager.current))
    if (indent) snippet.indentOtherLinesBasedOnFirst(editor, caret)
    val rendered = snippet.render()
    val start = caret.offset - prefixLength
    editor.edit(this, SnippetPlacementUndoGroupKey) {
      document.replaceRange(TextRange(start, caret.offset), rendered.text)
      if (rendered.indices == listOf(0)) {
        setCarets(listOf(CaretPosition(start + rendered.placeholders.single().second.first)))
        SnippetInsertionResult.DoneNoSnippet
      }
      else {
        val snippetId = UID.random()
        val placeholders = rendered.placeholders.map { (index, range) ->
          PlaceholderData.NamelessVariable(snippetId, index) to TextRange(start + range.first, start + range.last + 1)
        }
        val entity = newSnippetComponent(editor, snippetId, placeholders, TextRange(start, start + rendered.text.length), rendered.choices, null, null)
        if (indent) reindentSnippetLines(entity, editor.document.getEditorConfigs())
        selectPlaceholder(this, entity, entity.index)
        SnippetInsertionResult.Done(entity, null)
      }
    }
  }
  return if (inserted is SnippetInsertionResult.Done) SnippetInsertionResult.Done(inserted.entity, startSnippetSession(inserted.entity, editor, scope))
  else inserted
}

/**
 * Makes the text that the backend placed a live snippet: its segments become the placeholders.
 * Without a $0 segment, the snippet ends with the caret at [caretOffset] where that is known.
 */
suspend fun emplaceSnippet(snippet: PlacementSnippet, editor: EditorEntity, scope: CoroutineScope, caretOffset: Long?): SnippetInsertionResult {
  val placed = change {
    if (!editor.exists() || snippet.segments.isEmpty()) return@change SnippetInsertionResult.Error
    if (hasSnippet(editor)) return@change SnippetInsertionResult.AlreadyPresent
    val snippetId = UID.random()
    val variables = snippet.variables.associateBy { it.placeholderIndex }
    val placeholders = snippet.segments.map { segment ->
      (variables[segment.index]?.let { PlaceholderData.BackendVariable(snippetId, it) } ?: PlaceholderData.NamelessVariable(snippetId, segment.index)) to segment.range
    }
    val border = TextRange(snippet.segments.minOf { it.range.start }, snippet.segments.maxOf { it.range.end })
    val finalOffset = caretOffset.takeIf { snippet.segments.none { it.index == 0 } }
    editor.edit(this, null) {
      val entity = newSnippetComponent(editor, snippetId, placeholders, border, emptyMap(), snippet.variables, finalOffset)
      selectPlaceholder(this, entity, entity.index)
      SnippetInsertionResult.Done(entity, null)
    }
  }
  return if (placed is SnippetInsertionResult.Done) SnippetInsertionResult.Done(placed.entity, startSnippetSession(placed.entity, editor, scope))
  else placed
}

private fun ChangeScope.newSnippetComponent(
  editor: EditorEntity,
  snippetId: UID,
  placeholders: List<Pair<PlaceholderData, TextRange>>,
  border: TextRange,
  choices: Map<Int, List<String>>,
  variables: List<VariableInformation>?,
  finalOffset: Long?,
): SnippetComponentEntity {
  val intervals = placeholders.mapIndexed { i, (data, range) -> Interval<Long, MarkupData>(i + 1L, range.start, range.end, true, true, data) } +
                  Interval<Long, MarkupData>(placeholders.size + 1L, border.start, border.end, true, true, SnippetBorder(snippetId))
  // next-placeholder visits 1, 2, ... and the final $0 last
  val indices = placeholders.map { it.first.placeholderIndex }.distinct().sortedWith(compareBy({ it == 0 }, { it }))
  return new(SnippetComponentEntity) {
    it[SnippetComponentEntity.IndexAttr] = indices.first()
    it[SnippetComponentEntity.AvailableIndicesAttr] = indices
    it[SnippetComponentEntity.SnippetIdsAttr] = listOf(snippetId)
    it[SnippetComponentEntity.MainSnippetIdAttr] = snippetId
    it[SnippetComponentEntity.VariablesAttr] = variables
    it[SnippetComponentEntity.ChoicesAttr] = choices
    it[SnippetComponentEntity.SideEffectsFlowAttr] = MutableSharedFlow(extraBufferCapacity = 16)
    it[SnippetComponentEntity.OwnChangeAttr] = false
    it[SnippetComponentEntity.FinalOffsetWhenSnippetDiesAttr] = finalOffset?.let { offset -> editor.document.asDocument().captureOffset(offset) }
    it[SnippetComponentEntity.IgnoredLinesAttr] = new(IgnoredLinesForTrimProviderEntity)
    it[SnippetComponentEntity.FinishResultAttr] = CompletableDeferred()
    it[EditorComponentEntity.editorAttr] = editor
    it[DocumentComponentEntity.documentAttr] = editor.document
    it[DocumentMarkupEntity.intervalsAttr] = Intervals.keepingCollapsed().fromIntervals(intervals)
  }
}

/** Selects every range of the placeholder [index], one caret each, and marks it current. */
private fun ChangeScope.selectPlaceholder(editor: MutableEditor, snippet: SnippetComponentEntity, index: Int) {
  val ranges = snippet.placeholdersIndexToBorders(snippet.mainSnippetId).filter { it.first == index }.map { it.second }
  if (ranges.isNotEmpty()) editor.setCarets(ranges.map { CaretPosition(it.end, it.start, it.end) })
  snippet[SnippetComponentEntity.IndexAttr] = index
  markCurrentPlaceholder(snippet, index)
}

/** The placeholder [index] is drawn as the current one; the others as plain placeholders. */
private fun ChangeScope.markCurrentPlaceholder(snippet: SnippetComponentEntity, index: Int) {
  val others = snippet.intervals!!.asIterable().filter { it.data !is CurrentPlaceholder }
  val nextId = (others.maxOfOrNull { it.id } ?: 0L) + 1
  val current = others.filter { (it.data as? PlaceholderData)?.placeholderIndex == index }
    .mapIndexed { i, it -> Interval<Long, MarkupData>(nextId + i, it.from, it.to, true, true, CurrentPlaceholder()) }
  snippet[DocumentMarkupEntity.intervalsAttr] = Intervals.keepingCollapsed().fromIntervals(others + current)
}

/** An inlay where a placeholder (other than the final $0) has no text. */
private fun emptyPlaceholderInlays(snippet: SnippetComponentEntity): Intervals<Long, Inlay> =
  Intervals.keepingCollapsed().fromIntervals(snippet.intervals!!.asIterable()
    .filter { it.from == it.to && (it.data as? PlaceholderData)?.placeholderIndex?.let { index -> index != 0 } == true }
    .map { Interval<Long, Inlay>(it.id, it.from, it.to, false, false, EmptyPlaceholder) })

/**
 * Runs the snippet's session until the snippet goes; returns the undo group of its insertion, which
 * an undo must not go past.
 */
private fun startSnippetSession(snippet: SnippetComponentEntity, editor: EditorEntity, scope: CoroutineScope): CustomIndexedValue<UndoGroupReference, DocumentUndoGroup> {
  val lastUndo = LastUndoGroupProvider(snippet, editor.user)()
  saga(scope, snippet) {
    launch {
      queryAsFlow { if (snippet.exists()) editor.document.getUndoLog(editor.user).lastOrNull() else null }
        .filterNotNull()
        .collect { newestEntry -> UndoRevertWatcher(lastUndo, snippet)(this, newestEntry) }
    }
    launch {
      queryAsFlow { if (snippet.exists()) editor.multiCaret else null }.drop(1).filterNotNull().collect {
        change { if (snippet.exists()) followCarets(snippet) }
      }
    }
    launch {
      queryAsFlow { if (snippet.exists()) editor.document.text else null }.filterNotNull().collect {
        change { if (snippet.exists()) snippet[DocumentMarkupEntity.inlaysAttr] = emptyPlaceholderInlays(snippet) }
      }
    }
    snippet.sideEffectsFlow.collect { event ->
      when (event) {
        is SnippetSideEffectEvent.NavigatedIntoPlaceholder -> change { if (snippet.exists()) markCurrentPlaceholder(snippet, event.index) }
        SnippetSideEffectEvent.Shutdown -> change { finishSnippet(snippet, SnippetFinishResult.SUCCESS, toFinalOffset = true) }
      }
    }
  }
  return lastUndo
}

/**
 * The carets moved: moves of the snippet's own are let be; a caret outside every placeholder, or in
 * the final $0, ends the snippet; carets in another single placeholder make it the current one.
 */
private fun ChangeScope.followCarets(snippet: SnippetComponentEntity) {
  if (snippet.ownChange) {
    snippet[SnippetComponentEntity.OwnChangeAttr] = false
    return
  }
  if (snippet.hasCaretOutsideOfPlaceholder()) return finishSnippet(snippet, SnippetFinishResult.SUCCESS, toFinalOffset = false)
  val inCurrent = snippet.editor.multiCaret.carets.all { caret ->
    snippet.intervals!!.query(caret.offset, caret.offset).any { (it.data as? PlaceholderData)?.placeholderIndex == snippet.index }
  }
  if (!inCurrent && !snippet.successfullyUpdatedIndexFromIntervals(this)) finishSnippet(snippet, SnippetFinishResult.SUCCESS, toFinalOffset = false)
}

/** Ends the snippet with [result]; [toFinalOffset] puts the caret where the snippet said it should end. */
internal fun ChangeScope.finishSnippet(snippet: SnippetComponentEntity, result: SnippetFinishResult, toFinalOffset: Boolean) {
  if (!snippet.exists()) return
  snippet.finishResult.complete(result)
  if (toFinalOffset) {
    val finalOffset = snippet.finalOffsetWhenSnippetDies?.rebase(snippet.document.asDocument())
                      ?: snippet.placeholdersIndexToBorders(snippet.mainSnippetId).firstOrNull { it.first == 0 }?.second?.start
    if (finalOffset != null) snippet.editor.edit(this, null) { setCarets(listOf(CaretPosition(finalOffset))) }
  }
  delete(snippet)
}

/** Goes to the next placeholder; past the last one (into the final $0), the snippet ends. */
suspend fun jumpForward(editor: EditorEntity, snippet: SnippetComponentEntity, scope: CoroutineScope) = jump(editor, snippet, scope, 1)

/** Goes to the previous placeholder; on the first one, stays. */
suspend fun jumpBackwards(editor: EditorEntity, snippet: SnippetComponentEntity, scope: CoroutineScope) = jump(editor, snippet, scope, -1)

private suspend fun jump(editor: EditorEntity, snippet: SnippetComponentEntity, scope: CoroutineScope, step: Int) {
  val ends = change {
    if (!snippet.exists()) return@change false
    val order = snippet.availableIndices
    val next = order.getOrNull(order.indexOf(snippet.index) + step) ?: return@change step > 0
    val before = editor.multiCaret
    editor.edit(this, null) { selectPlaceholder(this, snippet, next) }
    if (editor.multiCaret != before) snippet[SnippetComponentEntity.OwnChangeAttr] = true
    snippet.sideEffectsFlow.tryEmit(SnippetSideEffectEvent.NavigatedIntoPlaceholder(next))
    next == 0
  }
  if (ends) snippet.shutdown(scope)
}

/** Finish Editing Snippet: the editor's snippets end as finished by the user, the carets where they are. */
internal class StopSnippetActionSaga(private val editor: EditorEntity) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    change {
      entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<SnippetComponentEntity>()
        .forEach { finishSnippet(it, SnippetFinishResult.SUCCESS, toFinalOffset = false) }
    }
  }
}
