/*
 * Deletes a snippet entity once undo has moved the document back past the undo group saved when
 * the snippet was created. It compares that saved entry with a newer one.
 */
package fleet.frontend.code.snippets

import andel.undo.CustomIndexedValue
import andel.undo.DocumentUndoGroup
import andel.undo.UndoGroupAttributes
import andel.undo.UndoGroupReference

import fleet.kernel.change

import kotlinx.coroutines.CoroutineScope

internal class UndoRevertWatcher(
  private val lastUndo: CustomIndexedValue<UndoGroupReference, DocumentUndoGroup>,
  private val snippetEntity: SnippetComponentEntity,
) {
  suspend operator fun invoke(
    scope: CoroutineScope,
    newestEntry: CustomIndexedValue<UndoGroupReference, DocumentUndoGroup>,
  ) {
    val oldAttributes : UndoGroupAttributes = lastUndo.value.attributes
    val newAttributes = newestEntry.value.attributes
    // Equal descriptions at different indices mark the newer group as a possible undo of the saved
    // one. The saved index must also appear in the newer group's undo list.
    if (oldAttributes.map[UndoGroupAttributes.description] == newAttributes.map[UndoGroupAttributes.description] &&
        lastUndo.index != newestEntry.index) {
      // This is null when the newer group has no undo attribute, and then nothing is deleted.
      val undoStack =  newAttributes.map[UndoGroupAttributes.undo] as List<*>?
      if (undoStack != null && undoStack.contains(lastUndo.index)) {
        if (snippetLogger.isWarnEnabled) {
          snippetLogger.warn("Undo operation reached a point before creating the snippet. Snippet is scheduled to be disposed ")
        }
        // The deletion runs in its own change transaction.
        change {
          delete(snippetEntity)
        }
      }
    }
  }
}
