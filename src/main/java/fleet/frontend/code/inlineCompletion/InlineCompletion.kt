/*
 * Wires inline ghost-text completion into the editor and manages its lifecycle as database
 * entities. Registration installs actions, settings, a suppressor for editors that hold a snippet
 * component, a hover handler and a worker that runs the suppression and display loops plus one
 * coroutine per request entity. Triggering records a request entity holding two anchors at the
 * primary caret and the line text before the caret. An InlineCompletionEntity carries parts as
 * (offset, text) insertions. Showing composes those parts into one speculative edit with re-edited
 * syntax trees, and deleting a completion always hides that edit first.
 */
package fleet.frontend.code.inlineCompletion

import andel.operation.Operation
import andel.operation.Sticky
import andel.operation.composeAll
import andel.text.insertOperation
import andel.text.textLineAtOffset

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.createAnchor
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.code.completion.replacementOffset
import fleet.frontend.code.completion.ui.textToInsert
import fleet.frontend.code.snippets.SnippetComponentEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.deleteSpeculativeEditsEntity
import fleet.frontend.editor.hoverHandler
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.upsertSpeculativeEdit
import fleet.frontend.lang.ASTContainer
import fleet.frontend.lang.DocumentSyntaxEntity
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.protocol.code.completion.CompletionItem
import fleet.util.singleOrNullOrThrow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import noria.model.components.editor.editorScheme

internal val logger by lazy { createLogger() }

fun ContributionScope.inlineCompletionExt(pluginScope: PluginScope) {
  registerSpeculativeTextActions(pluginScope)
  registerInlayCompletionToolbar(pluginScope)
  inlineCompletionWorker(pluginScope)
  registerInlineCompletionHighlightingActions()
  registerInlineCompletionHighlightingSettings(pluginScope)
  // The suppressor reports true whenever any SnippetComponentEntity is attached to the editor.
  inlineCompletionSuppressor { editor ->
    entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<SnippetComponentEntity>().isNotEmpty()
  }
  hoverHandler { editor, hoverData, _ ->
    if (hoverData != null) {
      // Only a hover over a markup interval styled as speculative text counts; the first such
      // interval is enough to re-show the renderers.
      val completionMarkup = hoverData.intervals.firstOrNull { markupInterval -> markupInterval.data == editorScheme.speculativeText }
      if (completionMarkup != null)
      {
        val completionEntity = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<InlineCompletionEntity>().singleOrNullOrThrow()
        if (completionEntity != null) {
          // Showing renderers writes entities, so it is scheduled as an asynchronous change rather
          // than run inside the hover callback.
          pluginScope.changeAsync {
            showCompletionRenderers(completionEntity)
          }
        }
      }
    }
  }
}

private fun ContributionScope.inlineCompletionWorker(pluginScope: PluginScope) {
  worker("Inline Completion worker") {
    launch { cancelSuppressedInlineCompletionsWorker(pluginScope) }
    launch { showInlineCompletionsWorker() }
    // Each InlineCompletionRequestEntity gets its own inlineCompletionRequestWorker coroutine.
    launchOnEachEntity(InlineCompletionRequestEntity) {
      inlineCompletionRequestWorker(it)
    }
  }
}

/**
 * Does nothing if the editor entity is gone, has no layout yet, or already has an inline
 * completion attached. Example: caret at offset 25 on a line starting at 20 gives a relative
 * offset of 5 and a prefix of the line's first 5 characters.
 */
fun ChangeScope.triggerInlineCompletion(editor: EditorEntity) {
  editor.takeIfExists()?.takeIf { it.layout != null }
    ?.takeIf {
      entities(EditorComponentEntity.editorAttr, editor)
        .filterIsInstance<InlineCompletionEntity>()
        .toSet()
        .isEmpty()
    }
    ?.let { _ ->
      val invocationLine = editor.document.text.view().textLineAtOffset(editor.multiCaret.primaryCaret.offset.toInt())
      val invocationOffsetRelativeToLineStart = editor.multiCaret.primaryCaret.offset - invocationLine.fromChar
      val invocationPrefix = invocationLine.asCharSequence().take(invocationOffsetRelativeToLineStart.toInt()).toString()
      val invocationStartAnchor = createAnchor(editor.document, editor.multiCaret.primaryCaret.offset)
      // Same offset as the start anchor, but created right-sticky; the start anchor uses
      // createAnchor's default stickiness.
      val invocationEndAnchor = createAnchor(editor.document, editor.multiCaret.primaryCaret.offset, sticky = Sticky.RIGHT)
      new(InlineCompletionRequestEntity) {
        it[InlineCompletionRequestEntity.editorAttr] = editor
        it[InlineCompletionRequestEntity.invocationStartAnchorAttr] = invocationStartAnchor
        it[InlineCompletionRequestEntity.invocationEndAnchorAttr] = invocationEndAnchor
        it[InlineCompletionRequestEntity.invocationLinePrefixAttr] = invocationPrefix
      }
    }
}

/**
 * Asks the contributor to recompute the suggestion from the original start anchor. It returns true
 * only if the contributor returned a suggestion and that suggestion has parts. A null result or an
 * empty parts list reports an UnmatchedTyping decline and deletes the completion.
 */
internal fun ChangeScope.updateCompletion(inlineCompletionEntity: InlineCompletionEntity): Boolean {
  val newSuggestion = inlineCompletionEntity.contributor.updateSuggestion(
    inlineCompletionEntity.editor,
    inlineCompletionEntity.originalStartAnchor,
    inlineCompletionEntity.inlineCompletionSuggestion,
  )

  if (newSuggestion != null) {
    set(inlineCompletionEntity, InlineCompletionEntity.inlineCompletionSuggestionAttr, newSuggestion)
    set(inlineCompletionEntity, InlineCompletionEntity.completionPartsAttr, newSuggestion.parts)
  }

  // When newSuggestion is non-null, this reads the value just stored in the same change scope.
  // Otherwise the old parts are read, but the result is false either way.
  val inlays = inlineCompletionEntity.inlineCompletionSuggestion.parts

  if (newSuggestion != null && inlays.isNotEmpty()) {
    return true
  }
  else {
    inlineCompletionEntity.contributor.report(InlineCompletionEventType.Declined.UnmatchedTyping, inlineCompletionEntity.meta)
    deleteInlineCompletion(inlineCompletionEntity)
    return false
  }
}

fun ChangeScope.cancelInlineCompletionIfPresent(editor: EditorEntity) {
  // Acts only when a completion with non-empty text is showing. An entity whose parts are all
  // empty is left in place.
  if (inlineCompletionIsVisible(editor)) {
    entities(EditorComponentEntity.editorAttr, editor)
      .filterIsInstance<InlineCompletionEntity>()
      .singleOrNull()
      ?.let { uiInlineCompletionEntity ->
        deleteInlineCompletion(uiInlineCompletionEntity)
      }
  }
}

fun ChangeScope.cancelAllInlineCompletions() {
  InlineCompletionEntity.all().forEach { uiInlineCompletionEntity ->
    deleteInlineCompletion(uiInlineCompletionEntity)
  }
}

/**
 * Renderers are hidden before the entity is deleted, because hiding reads the entity's editor.
 */
fun ChangeScope.deleteInlineCompletion(completionEntity: InlineCompletionEntity) {
  hideCompletionRenderers(completionEntity)
  completionEntity.delete()
}

private fun InlineCompletionEntity.isMultiline(): Boolean {
  // A completion is multiline if any part's inserted text contains a newline.
  return completionParts.any { (_, text) -> text.contains('\n') }
}

/**
 * Upserts the speculative edit for the current parts. It may move an open regular completion popup
 * above the text, then reports CompletionShown.
 */
internal fun ChangeScope.showCompletionRenderers(completionEntity: InlineCompletionEntity) {
  val editor = completionEntity.editor
  completionEntity.inlineCompletionSuggestion.parts.let { parts ->
    upsertSpeculativeEditsEntity(editor, parts, completionEntity.inlineCompletionSuggestion.hoverable)
    val regularCompletion = entities(EditorComponentEntity.editorAttr, editor)
      .filterIsInstance<CompletionSessionEntity>()
      .toSet()
      .firstOrNull()

    if (regularCompletion != null && completionEntity.isMultiline()) {
      // show regular completion above multiline ghost texts
      regularCompletion[CompletionSessionEntity.ShowAboveAttr] = true
    }
    // CompletionShown is reported only if some part inserts text; an empty list or all-empty
    // strings report nothing.
    if (parts.isNotEmpty()) {
      if (parts.any { (_, text) -> text.isNotEmpty() }) {
        completionEntity.contributor.report(InlineCompletionEventType.CompletionShown, completionEntity.meta)
      }
    }
  }
}

fun ChangeScope.hideCompletionRenderers(completionEntity: InlineCompletionEntity) {
  val editor = completionEntity.editor
  deleteSpeculativeEditsEntity(editor)
}

/**
 * No completion entity yields false, and so does one whose parts are all empty strings.
 */
fun inlineCompletionIsVisible(editor: EditorEntity): Boolean {
  return entities(EditorComponentEntity.editorAttr, editor)
           .filterIsInstance<InlineCompletionEntity>()
           .singleOrNullOrThrow()?.completionParts?.any { (_, text) -> text.isNotEmpty() } ?: false
}

fun inlineMultilineCompletionIsVisible(editor: EditorEntity): Boolean {
  return entities(EditorComponentEntity.editorAttr, editor)
           .filterIsInstance<InlineCompletionEntity>()
           .singleOrNullOrThrow()
         ?.isMultiline() ?: false
}

/**
 * Returns true when there is no subsession or no selected item, and false for any item that is not
 * Basic. For a Basic item, the caret must sit at the replacement end. The item's text must start
 * with the already-typed prefix, and the remainder must be empty or a prefix of the ghost part at
 * the caret. Example: typed "pri", item "println", remainder "ntln"; a ghost part "ntln(x)"
 * matches, "nt(" does not.
 */
fun InlineCompletionEntity.matchesRegularCompletion(
  adjustedCompletionItem: AdjustedCompletionItem?,
  completionSubSession: CompletionSubSession?,
  scope: CoroutineScope
): Boolean {
  if (completionSubSession == null) return true
  if (adjustedCompletionItem == null) return true

  val caretOffset = editor.multiCaret.primaryCaret.offset
  val replacementEndOffset = completionSubSession.replacementOffset()
  val inlineCompletionText = editor.document.text

  return when (adjustedCompletionItem.item) {
    is CompletionItem.Basic -> {
      if (caretOffset != replacementEndOffset) return false

      // Example: replacement end 10 and prefixLength 3 read characters 7 to 10; the start is
      // clamped at 0.
      val textToReplace = inlineCompletionText.view().string(
        from = (replacementEndOffset - adjustedCompletionItem.prefixLength).toInt().coerceAtLeast(0),
        to = replacementEndOffset.toInt()
      )
      val textToInsert = adjustedCompletionItem.item.textToInsert().takeIf { s -> s.startsWith(textToReplace) }
        ?.removePrefix(textToReplace)

      // Only the part whose offset equals the caret is compared; no such part means no match.
      textToInsert != null && (textToInsert.isEmpty() || completionParts.firstOrNull { it.first == caretOffset }
        ?.let { (_, text) ->
          text.startsWith(textToInsert)
        } ?: false)
    }

    else -> false
  }
}

/**
 * Suppressors are stored as entities, one per call.
 */
fun ContributionScope.inlineCompletionSuppressor(suppressor: InlineCompletionSuppressor) {
  new(InlineCompletionSuppressorEntity) {
    it[InlineCompletionSuppressorEntity.suppressorAttr] = suppressor
  }
}

internal fun ChangeScope.upsertSpeculativeEditsEntity(editor: EditorEntity, parts: List<Pair<Long, String>>, hoverable: Boolean) {
  // Each part becomes an insert operation built against the current document text, and all of them
  // are composed into one operation.
  val speculativeEdit = parts.map { (offset, text) ->
    editor.document.text.mutableView().insertOperation(offset.toInt(), text)
  }.composeAll()
  val documentSyntaxToASTContainer = collectDocumentSyntaxToASTContainer(editor.document, speculativeEdit)
  // Requires the editor to have a layout; a null layout throws here.
  upsertSpeculativeEdit(speculativeEdit, editor, editor.layout!!, documentSyntaxToASTContainer, hoverable)
}

/**
 * Applies the operation to a mutable view to obtain the edited text. Each DocumentSyntaxEntity of
 * the document is then paired with its AST edited from the text before to the text after.
 */
private fun collectDocumentSyntaxToASTContainer(document: DocumentEntity, operation: Operation): Set<Pair<DocumentSyntaxEntity, ASTContainer>> {
  val textBefore = document.text
  val mutableText = document.text.mutableView()
  mutableText.edit(operation)
  val textAfter = mutableText.text()

  return entities(DocumentComponentEntity.documentAttr, document)
    .filterIsInstance<DocumentSyntaxEntity>().toSet().map {
      it to it.ast.edit(textBefore, textAfter, operation)
    }.toSet()
}
