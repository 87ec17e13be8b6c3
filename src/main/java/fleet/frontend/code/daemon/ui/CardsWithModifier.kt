/*
 * Composable callable that draws the collapsed problem cards at cardSize inside the editor's
 * auto-import context, passing the severity counts and reloading flag straight through.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.Composable
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemSeverity
import noria.NoriaContext

private class CardsWithModifier(val editor: EditorEntity, val infoItems: List<Pair<ProblemSeverity, Int>>, val reloading: Boolean) : @Composable (NoriaContext) -> Unit {
  @Composable override fun invoke(context: NoriaContext) {
  context.withAutoImport(editorEntity = editor) {
    CardsCollapsed(diameter = cardSize, infoItems = infoItems, reloading = reloading)
  }
  }
}
