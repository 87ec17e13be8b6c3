/*
 * Moves the editor to the next or previous problem in its document. It gathers the problem lists
 * of every daemon attached to the document, plus the intervals of a frontend markup entity if one
 * exists. If any item is present, it closes popups and navigates through the problems view in the
 * given direction; otherwise it shows a notification at the primary caret saying whether analysis
 * has finished.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.frontend.code.DocumentFrontendMarkupEntity
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.editor.multiCaret
import fleet.util.singleOrNullOrThrow
import noria.ui.components.list.Direction

private class SelectNextErrorAction(private val editor: EditorEntity, private val direction: Direction) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    val daemons = entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>()
    val problems = daemons.mapNotNull { it.problems }
    val markupIntervals = entities(DocumentComponentEntity.documentAttr, editor.document)
                            .filterIsInstance<DocumentFrontendMarkupEntity>().singleOrNullOrThrow()?.intervals

    // Daemons whose problems are null were already dropped by mapNotNull, so only real lists are
    // scanned here.
    val anyProblemsFound = problems.asSequence().flatMap { it.asIterable() }.any()
                           || markupIntervals?.asIterable()?.any() == true

    if (anyProblemsFound) {
      closeAllPopups(change, editor)
      // Markup intervals are appended after the daemon problems only when a markup entity exists.
      change.createOrUpdateProblemsViewAndNavigateToNextProblem(editor,
                                                         if (markupIntervals == null) problems else problems + markupIntervals,
                                                         direction)
    }
    else {
      // With no daemons the list is empty, takeIf gives null and the message says analysis is in
      // progress; with two daemons, finished true and false, all gives false and the same message
      // is shown.
      val isFinished = daemons.map { it.finished }.takeIf { it.isNotEmpty() }?.all { value -> value }
      val message = if (isFinished == true) "No problems found in this file" else "Error analysis is in progress"
      change.showEditorNotification(editor, offset = editor.multiCaret.primaryCaret.offset, null, text = message)
    }
  }
}

/**
 * Builds the action and runs it at once inside this change scope.
 */
internal fun ChangeScope.selectNextErrorChange(editor: EditorEntity, direction: Direction) = SelectNextErrorAction(editor, direction)(this)
