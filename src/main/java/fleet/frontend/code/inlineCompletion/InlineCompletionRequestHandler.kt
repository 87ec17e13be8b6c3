/*
 * Handles one inline completion request: it asks the first registered contributor for a
 * suggestion, then, inside a single change transaction, stores it as an InlineCompletionEntity on
 * the editor. The contributor call runs after a cancellable editor saga is registered, and
 * EditorSagaChange for that saga is submitted before the result is checked. The result is dropped
 * if it is null, if the editor already has an inline completion, if the editor is gone or has no
 * layout, or if the caret and parts don't match the invocation offset.
 */
package fleet.frontend.code.inlineCompletion

import andel.operation.Sticky
import andel.text.textLineAtOffset

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.createAnchor
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.registerAsEditorCancellableSaga
import fleet.kernel.change

internal suspend fun inlineCompletionAttempt(requestEntity: InlineCompletionRequestEntity) {
  val editor = requestEntity.editor
  val invocationStartAnchor = requestEntity.invocationStartAnchor
  val invocationEndAnchor = requestEntity.invocationEndAnchor
  val invocationPrefix = requestEntity.invocationLinePrefix

  // Only the first contributor entity is used. With none, result is null and the handler returns
  // without creating anything.
  val contributor = InlineCompletionContributorEntity.all().firstOrNull()?.contributor
  val cancellableEditorSagaEntity = registerAsEditorCancellableSaga(editor, false)
  val result = contributor?.complete(editor, invocationStartAnchor)
  // The saga change is submitted whether or not the contributor returned a result.
  change(EditorSagaChange(cancellableEditorSagaEntity))

  if (result == null) {
    if (logger.isTraceEnabled) logger.trace("received empty completion")
    return
  }
  // The same check runs again inside change below, where it sees the state at the moment of the
  // write.
  if (entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<InlineCompletionEntity>().toSet().isNotEmpty()) {
    if (logger.isTraceEnabled) logger.trace("received empty completion")
    return
  }
  val fullSuggestion = result.fullSuggestion
  change {
    val currentEditor = editor.takeIfExists()
          ?.takeIf { it.layout != null }
          ?: return@change
    // This is a separate anchor at the invocation start offset, stored as the original start.
    val deepCopiedAnchor = createAnchor(offset = invocationStartAnchor.offset, document = editor.document)
    val inlineCompletionEntities = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<InlineCompletionEntity>()
    if (inlineCompletionEntities.toSet().isNotEmpty()) return@change
    val invocationOffset = invocationStartAnchor.offset
    val line = currentEditor.document.text.view().textLineAtOffset(invocationOffset.toInt())
    val startAnchor = createAnchor(offset = line.fromChar, document = currentEditor.document)
    val endAnchor = createAnchor(offset = invocationEndAnchor.offset, document = currentEditor.document, sticky = Sticky.RIGHT)
    // This anchors the character just before the line start: fromChar 40 gives offset 39. On the
    // first line, fromChar is 0, so there is no sentinel and null is stored.
    val sentinelAnchor = line.fromChar.takeIf { it - 1 >= 0 }?.let {
      createAnchor(offset = it - 1, document = currentEditor.document, sticky = Sticky.RIGHT)
    }
    // The stored text is the line prefix captured at invocation plus the suggestion, which matches
    // startAnchor sitting at the line start.
    val completionResultWithAddedPrefix = invocationPrefix + fullSuggestion
    val parts = result.parts
    val primaryCaretOffset = currentEditor.multiCaret.primaryCaret.offset
    // Skip if the caret is left of the invocation point, for example an invocation at 50 with the
    // caret at 48.
    if (invocationOffset > primaryCaretOffset) return@change
    // The caret must not be past the first part's offset. With no parts the bound is -1, so any
    // non-negative caret offset fails.
    if (primaryCaretOffset > (parts.firstOrNull()?.first ?: -1L)) return@change
    // At least one part must carry non-empty text.
    if (!parts.any { (_, text) -> text.isNotEmpty() }) return@change

    new(InlineCompletionEntity) {
      it[EditorComponentEntity.editorAttr] = currentEditor
      it[DocumentComponentEntity.documentAttr] = currentEditor.document
      it[InlineCompletionEntity.completionResultAttr] = completionResultWithAddedPrefix
      it[InlineCompletionEntity.completionPartsAttr] = parts
      it[InlineCompletionEntity.startSentinelAnchorAttr] = sentinelAnchor
      it[InlineCompletionEntity.startAnchorAttr] = startAnchor
      it[InlineCompletionEntity.originalStartAnchorAttr] = deepCopiedAnchor
      it[InlineCompletionEntity.endAnchorAttr] = endAnchor
      it[InlineCompletionEntity.contributorAttr] = contributor
      it[InlineCompletionEntity.inlineCompletionSuggestionAttr] = result
      it[InlineCompletionEntity.metaAttr] = result.meta
    }
  }
}
