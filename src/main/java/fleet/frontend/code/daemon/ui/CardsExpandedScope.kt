/*
 * Wraps the data for the expanded problem cards in a composable callable that takes an
 * AnimatedVisibilityScope, matching the shape of animated visibility content.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import noria.LocalNoriaContext
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import noria.NoriaContext

private class CardsExpandedScope(val infoItems: List<Pair<ProblemSeverity, Int>>, val editor: EditorEntity, val problemsViewEntity: ProblemsViewEntity, val requestEditorFocus: () -> Unit, val reloading: Boolean) : @Composable (AnimatedVisibilityScope) -> Unit {
  /**
   * The animation scope is ignored; the cards are drawn through the Noria context from the
   * composition local, with a fixed 6 dp label offset and filters read from the problems view
   * entity on each call.
   */
  @Composable override fun invoke(animatedVisibility: AnimatedVisibilityScope) {
  (LocalNoriaContext.current).CardsExpanded(typeToCountList = infoItems, editorEntity = editor, labelOffset = 6.dp, filters = problemsViewEntity.filters, requestEditorFocus = requestEditorFocus, reloading = reloading)
  }
}
