/*
 * Draws the editor's status overlay against the end edge. A read-only document gets only a
 * read-only status. A writable one shows the analysis status and the problems view column, or
 * nothing while no analysis status exists. The column watches its own width and, once it shrinks
 * below the problems view's width, deletes the problems view entity asynchronously through the
 * plugin scope.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import fleet.compose.foundation.nonFocusable
import fleet.compose.theme.density
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.ui.editor.ProblemsViewParams
import fleet.frontend.ui.editor.ProblemsViewRenderer
import fleet.frontend.ui.editor.problemsViewWidth
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.ui.components.mouseBlocker
import noria.ui.core.testData

internal class ProblemsViewRendererImpl : ProblemsViewRenderer {
  @Composable
  override fun NoriaContext.render(parameters: ProblemsViewParams) {
    val editor = parameters.editorEntity
    // Read-only documents skip analysis entirely; the early return keeps the analysis status and
    // problems view from being drawn for them.
    if (!editor.document.writable) {
      Column(
        modifier = Modifier.nonFocusable().padding(end = 4.dp),
        horizontalAlignment = Alignment.End,
      ) {
        mouseBlocker {
          ReadOnlyFileStatus(editor)
        }
      }
      return
    }
    // A null status leaves the overlay empty for writable documents.
    val status = analysisStatus(editor) ?: return
    val pluginScope: PluginScope = LocalPluginScope.current
    val analysisStatusToDisplay = computeStatusForRendering(analysisStatus = status)
    val problemsView = entity(ProblemsViewEntity.editorAttr, editor)
    // Starts at 0, so the first size event is never a shrink and only records the width.
    var lastWidth by remember { mutableStateOf(0) }
    Column(
      modifier = Modifier.onSizeChanged {
        // Only shrinking can remove the view: going from 300 px to 200 px at density 2 gives 100
        // dp, which is then compared with problemsViewWidth.
        if (it.width < lastWidth) {
          with(density) {
            // shrunk below the width the problems view needs
            if (it.width.toDp() < problemsViewWidth) {
              pluginScope.changeAsync {
                // The entity is looked up again inside the change, so nothing is deleted if it is
                // already gone.
                entity(ProblemsViewEntity.editorAttr, editor)?.let { deleteProblemsView(it) }
              }
            }
          }
        }
        // Set after the check, so each comparison is against the previous layout's width.
        lastWidth = it.width
      }.nonFocusable().testData(ANALYSIS_STATUS_TEST_KEY, status.toTestData()),
      horizontalAlignment = Alignment.End,
    ) {
      // Remembered so the visibility state survives recomposition.
      val visibleState = remember { MutableTransitionState(true) }
      mouseBlocker {
        Box(
          modifier = Modifier.padding(
            end = 4.dp
          ),
        ) {
          EditorFileStatus(
            status = analysisStatusToDisplay,
            editor = editor,
            visibleState = visibleState,
            requestEditorFocus = parameters.requestEditorFocus
          )
        }
      }
      ProblemsViewColumnContent(problemsView, analysisStatusToDisplay, editor, parameters, pluginScope)
    }
  }
}
