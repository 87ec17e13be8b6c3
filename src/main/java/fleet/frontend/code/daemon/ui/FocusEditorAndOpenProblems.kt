/*
 * Builds a no-argument action that asks for editor focus at once, then starts a saga in the plugin
 * scope that opens the problems view only if it is not already open. Inside one change it finds
 * the editor's view entity, swaps out a closing one, and logs the open event after the change.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.entity
import fleet.common.document.EditorEntity
import fleet.common.log
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.ProblemsViewReports
import fleet.frontend.editor.components.isProblemsViewOpen
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

internal class FocusEditorAndOpenProblems(val requestEditorFocus: () -> Unit, val pluginScope: PluginScope, val editor: EditorEntity) : () -> Unit by {
  requestEditorFocus()
  pluginScope.saga {
    val isOpen = editor.isProblemsViewOpen()
    if (!isOpen) {
      change {
        var current = entity(ProblemsViewEntity.editorAttr, editor)
        // A view that is still closing is dropped and replaced by a fresh one
        if (current?.closing == true) {
          delete(current)
          log(ProblemsViewReports.closedEvent)
          current = null
        }
        // An existing entity that is not closing is kept, and no second one is created.
        if (current == null) createProblemsViewEntity(editor)
      }
      log(ProblemsViewReports.openedEvent)
    }
  }
}
