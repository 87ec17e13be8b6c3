/*
 * The backend's part of a session: find the target under the name, count its usages for the
 * postline, then, once the user confirms, compute the rename and apply it to the open documents
 * in the session's undo groups.
 */
package fleet.frontend.code.rename

import andel.editor.CaretPosition
import andel.editor.replaceRange
import andel.editor.setCarets
import andel.text.TextRange
import andel.undo.UndoGroupAttributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity
import fleet.api.Location
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.RefactoringUndoGroupKey
import fleet.common.document.applyDiff
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.services.documentServices
import fleet.frontend.editor.edit
import fleet.frontend.editor.layout
import fleet.frontend.lang.idChecker.idChecker
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.protocol.code.rename.RenameApi
import fleet.util.openmap.BoundedOpenMap
import kotlinx.coroutines.flow.FlowCollector

/**
 * Runs a session's backend part as a series of separate `change` transactions, with suspending
 * backend calls in between. Each state action moves the session forward in the RenameSessionState
 * order.
 */
internal suspend fun renameSessionWork(session: RenameNewSessionEntity, pluginScope: PluginScope) {
  val editor = session.initialEditor ?: return
  // Without a rename service the session is cancelled at once. For a rename the user asked for,
  // that also puts the original name back into the input.
  val service = documentServices(RenameApi, editor).firstOrNull() ?: return change { cancelRename(session) }
  change { shared(SetTargetSearchStateAction(session)) }
  // The target is looked up at the leaf marker's range as it stands at this call.
  val target = service.api.findRenameTarget(SymbolLocation(editor.document.file, session.leafRangeMarker.textRange))
  if (target == null) {
    RenameSessionEntity.logger.warn { "Nothing to rename at ${session.leafRangeMarker.textRange} in ${editor.document.file}" }
    return change { cancelRename(session) }
  }
  change { shared(SetTargetFoundStateAction(session)) }

  change { shared(SetUsagesSearchState(session)) }
  // Only the locations that pass RefsFilterFlow against the target and both filtering collectors
  // are counted; the total then goes into the postline.
  var usagesCount = 0L
  RefsFilterFlow(RefsMapFlow(service.api.usages(target)), target)
    .collect(FilterSymbolLocationCollector(FilterOutMainFoldCollector(FlowCollector<Location> { usagesCount++ }, session)))
  // The USAGES_FOUND state and the postline are set in the same transaction.
  change {
    shared(SetUsagesFoundState(session))
    showRenameInfoPostline(session, editor, usagesCount)
  }

  // Suspends until the verdict is CONFIRM; a CANCEL verdict never satisfies this condition.
  waitFor { session.verdict == RenameSessionUserVerdict.CONFIRM }
  // Without an input entity the function returns here, so there is no finish text and no FINISHED
  // state.
  val newName = getFoldInput(session)?.value?.content ?: return
  // A diff is computed only for a changed name that the language accepts as an identifier.
  // Confirming the unchanged name `foo` skips straight to the finish step.
  if (newName != target.name && editor.document.idChecker.isId(newName)) {
    val diff = service.api.computeRename(target, newName)
    change { shared(ApplyRenameCalculatedStateUpdate(session)) }
    // The preview state and the applied edits go into one transaction.
    change {
      shared(ApplyRenamePreviewStateUpdate(session))
      applyRenameDiff(diff, session.sessionId, editor)
    }
  }
  change {
    val finishText = entity(RenameFinishText.sessionAttr, session)?.content
    // The end is read inside this change, after any diff has been applied.
    val end = session.leafRangeMarker.textRange.end
    if (finishText != null) {
      // the text that ended an auto rename goes after the new name
      editor.edit(RefactoringUndoGroupKey(session.sessionId, "Finish text")) {
        // For example, with end 16 and finish text "(", the text goes in at 16 and the caret lands
        // at 17.
        document.replaceRange(TextRange(end, end), finishText)
        setCarets(listOf(CaretPosition(end + finishText.length)))
      }
    }
    shared(ApplyRenameFinishedStateUpdate(session))
  }
}

/** The postline under the name: the session and its usages. */
private fun ChangeScope.showRenameInfoPostline(session: RenameNewSessionEntity, editor: EditorEntity, usagesCount: Long) {
  // Without a layout, neither the postline nor its entity is created.
  val layout = editor.layout ?: return
  val postlineId = layout.addPostline(this, session.leafRangeMarker.textRange.start, RenameInfoPostline(session, usagesCount))
  new(RenameInfoPostlineEntity) {
    it[RenameInfoPostlineEntity.SessionAttr] = session
    it[RenameInfoPostlineEntity.EditorAttr] = editor
    it[RenameInfoPostlineEntity.PostlineIdAttr] = postlineId
  }
}

/** Applies the edits to the open documents, each as a group of the session. */
private fun ChangeScope.applyRenameDiff(diff: GlobalDiff, sessionId: String, editor: EditorEntity) {
  for ((file, operation) in diff.edits) {
    // Files with no DocumentEntity for their uid are skipped, so their edits are not applied here.
    val document = entity(DocumentEntity.UidAttr, file.toString()) ?: continue
    // Each document gets its own command in the session's "Rename" undo group. The editor is
    // passed only for the document it shows; other documents get null.
    val command = document.startCommand(this, editor.user, UndoGroupAttributes(RefactoringUndoGroupKey(sessionId, "Rename")),
                                        editor.takeIf { it.document == document })
    document.mutate(this, BoundedOpenMap.empty()) { applyDiff(operation) }
    // The command is closed after the mutation so the diff is recorded inside it.
    command.close()
  }
}
