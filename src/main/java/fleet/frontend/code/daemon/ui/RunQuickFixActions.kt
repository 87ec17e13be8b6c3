/*
 * Applies the actions of a fix or a refactoring that the backend computed: the edits of the open
 * documents, each made against the version that it names, in one command of the editor, so that
 * one undo step takes them all back. A location found before the edits is moved over them.
 */
package fleet.frontend.code.daemon.ui

import andel.operation.Sticky
import andel.operation.composeAll
import andel.operation.transformOnto
import andel.undo.UndoGroupKey
import com.jetbrains.rhizomedb.Change
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import fleet.api.Location
import fleet.api.LocationInFile
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.RefactoringUndoGroupKey
import fleet.common.document.applyDiff
import fleet.common.document.editLog
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.common.document.timestamp
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.UID
import fleet.util.logging.KLoggers
import fleet.util.openmap.BoundedOpenMap

private val logger = KLoggers.logger("runQuickFixActions")

/**
 * Runs [actions] in [editor]: the edits go into one undo group, under [undoGroupKey] when one is
 * given (else a refactoring's, which one undo takes back in every document it edits). [actionName]
 * names the fix or refactoring in the log.
 */
suspend fun runQuickFixActions(
  actions: List<DaemonApi.QuickFixAction>,
  editor: EditorEntity,
  pluginScope: PluginScope,
  actionName: String? = null,
  undoGroupKey: UndoGroupKey? = null,
) {
  val edits = actions.filterIsInstance<DaemonApi.DocumentEdit>()
  if (edits.isEmpty()) return
  val key = undoGroupKey ?: RefactoringUndoGroupKey(UID.random().toString(), actionName ?: "Quick Fix")
  change {
    val commands = edits.mapNotNull { entity(DocumentEntity.UidAttr, it.file.path) as DocumentEntity? }.distinct().map { document ->
      document.startCommand(this, editor.user, key.toAttributes(), if (editor.document == document) editor else null)
    }
    for (edit in edits) {
      val document = entity(DocumentEntity.UidAttr, edit.file.path) as DocumentEntity?
      val applied = document?.mutate(this, BoundedOpenMap.empty()) { applyDiff(edit.operation) } ?: false
      if (!applied) logger.warn { "${actionName ?: "quick fix"}: the edit of ${edit.file} could not be applied" }
    }
    commands.forEach { it.close() }
  }
}

/** A version of the database that a fix's actions started from. */
data class DBAndVersion(val db: DB)

/**
 * [location] moved over the edits that each change made to its document after the version paired
 * with it; a location in no open document, or past a change that made none, stays where it is.
 */
internal fun rebaseLocation(location: Location, dbVersionsBeforeAndAfterDiff: List<Pair<DBAndVersion, Change?>>): Location =
  dbVersionsBeforeAndAfterDiff.fold(location) { rebased, (before, change) ->
    val inFile = rebased as? LocationInFile ?: return@fold rebased
    val dbAfter = change?.dbAfter ?: return@fold rebased
    val document = asOf(dbAfter) { entity(DocumentEntity.UidAttr, inFile.file.path) as DocumentEntity? } ?: return@fold rebased
    val from = asOf(before.db) { document.takeIf { it.exists() }?.timestamp } ?: return@fold rebased
    val (to, log) = asOf(dbAfter) { document.timestamp to document.editLog }
    inFile.copy(range = inFile.range.transformOnto(composeAll(log.operations.subList(from.toInt(), to.toInt())), Sticky.RIGHT))
  }
