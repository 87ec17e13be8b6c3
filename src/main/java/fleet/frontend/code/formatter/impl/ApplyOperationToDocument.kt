/*
 * Applies a reformat result to a document. The backend operation is rebased onto the current text,
 * saved carets that land on empty lines get their indent reinserted, and the result is normalized.
 * The write then runs in a change transaction: it opens a command for each editor, mutates the
 * document with the diff, and closes the commands only if the diff applied.
 */
package fleet.frontend.code.formatter.impl

import andel.editor.Document
import andel.operation.Sticky
import andel.operation.bridge
import andel.operation.compose
import andel.operation.composeAll
import andel.operation.normalizeHard
import andel.operation.rebase
import andel.operation.transformOnto
import andel.text.getLine
import andel.text.insertOperation
import andel.text.textLine
import andel.text.textLineAtOffset
import andel.undo.TypeUndoGroupKey
import com.jetbrains.rhizomedb.exists
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.applyDiff
import fleet.common.document.asDocument
import fleet.common.document.captureOperation
import fleet.common.document.editors
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.user.UserEntity
import fleet.frontend.code.formatter.api.ReformatContext
import fleet.frontend.code.formatter.api.SavedCaret
import fleet.kernel.change
import fleet.util.openmap.BoundedOpenMap

suspend fun applyOperationToDocument(
  document: DocumentEntity,
  context: ReformatContext.WithResult,
): Boolean {
  // A null operation means there is nothing to apply, which counts as success (true).
  return context.operation?.let { backendOperation ->
    val normalizedOperation = restoreIndentsAndNormalize(backendOperation, document.asDocument(), context.savedCarets)
    change {
      // The entity may have been deleted while normalizing ran; in that case nothing is written
      // and the result is false.
      if (document.exists()) {
        // Editors are grouped by user in the order of UserEntity.all(), so an editor whose user is
        // not in that list gets no command.
        val commands = UserEntity.all().flatMap { user ->
          document.editors.filter { ed -> ed.user == user }
        }
          .map { ed ->
            document.startCommand(
              this,
              user = ed.user,
              bag = TypeUndoGroupKey.toAttributes(),
              anchor = ed,
              javaClass = null
            )
          }

        val applyingWasSuccessful = document.mutate(this, BoundedOpenMap.empty()) {
          applyDiff(normalizedOperation)
        }

        // commands are only finished when the diff was applied
        if (applyingWasSuccessful) {
          commands.forEach { command -> command.close() }
        }
        // This value becomes the result of the change block and so of the function.
        applyingWasSuccessful
      }
      else {
        false
      }
    }
  } ?: true
}

private fun restoreIndentsAndNormalize(
  sourceOperation: VersionedOperation,
  document: Document,
  savedCarets: List<SavedCaret>,
): VersionedOperation {
  if (savedCarets.isNotEmpty()) {
    val carets = savedCarets.distinctBy { it.lineStart.base.timestamp }
    // Every caret must share one base version, because a single bridge is built from the first
    // caret's base; mixed versions make require throw IllegalArgumentException.
    require(carets.size == 1) {
      "saved carets belong to documents of different version, it is not supported"
    }
    val rebasedOperation = rebase(sourceOperation.captureOperation(document), document)
    val newText = document.text.mutableView().apply { edit(rebasedOperation) }.text()
    // This maps caret offsets from their base version through later document edits and then the
    // rebased operation, so they point into newText.
    val bridgeToNewText = bridge(savedCarets.first().lineStart.base, document.edits).compose(rebasedOperation)
    // carets that end up on empty lines get their saved indent back
    val linesAndIndents = savedCarets.mapNotNull { savedCaret ->
      val rebasedLineStart = transformOnto(savedCaret.lineStart.offset, bridgeToNewText, Sticky.RIGHT)
      val line = newText.view().textLineAtOffset(rebasedLineStart.toInt())
      if (line.isEmpty()) line.lineNumber to savedCaret.indentToRestore else null
    }
    val ops = linesAndIndents
      .groupBy { it.first }
      .map { (k, v) -> k to v.map { it.second } }
      .map { (lineNumber, indents) ->
        val suitableIndent = indents.maxBy { it.length }
        val lineStartOffset = newText.view().textLine(lineNumber.getLine()).fromChar
        newText.view().insertOperation(lineStartOffset.toInt(), suitableIndent)
      }
    val opWithRestoredCarets = composeAll(ops)
    // The operation is stamped with the document's current timestamp because it was rebased onto
    // that version.
    val restoredCaretsOperation = VersionedOperation(document.timestamp, rebasedOperation.compose(opWithRestoredCarets))
    return restoredCaretsOperation.copy(operation = normalizeHard(restoredCaretsOperation.operation))
  } else {
    // Without saved carets the operation keeps its own version and is only normalized.
    return sourceOperation.copy(operation = normalizeHard(sourceOperation.operation))
  }
}
