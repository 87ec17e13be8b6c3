/*
 * Applies the actions of a fix or a refactoring that the backend computed: the edits of the open
 * documents, each made against the version that it names, in one command of the editor, so that
 * one undo step takes them all back.
 */
package fleet.frontend.code.daemon.ui

import andel.undo.UndoGroupKey
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.applyDiff
import fleet.common.document.mutate
import fleet.common.document.startCommand
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.logging.KLoggers
import fleet.util.openmap.BoundedOpenMap

private val logger = KLoggers.logger("runQuickFixActions")

/**
 * Runs [actions] in [editor]: the edits go into one undo group, under [undoGroupKey] when one is
 * given. [actionName] names the fix or refactoring in the log.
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
  change {
    val commands = edits.mapNotNull { entity(DocumentEntity.UidAttr, it.file.path) as DocumentEntity? }.distinct().map { document ->
      document.startCommand(this, editor.user, undoGroupKey?.toAttributes(), if (editor.document == document) editor else null)
    }
    for (edit in edits) {
      val document = entity(DocumentEntity.UidAttr, edit.file.path) as DocumentEntity?
      val applied = document?.mutate(this, BoundedOpenMap.empty()) { applyDiff(edit.operation) } ?: false
      if (!applied) logger.warn { "${actionName ?: "quick fix"}: the edit of ${edit.file} could not be applied" }
    }
    commands.forEach { it.close() }
  }
}
