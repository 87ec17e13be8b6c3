package fleet.frontend.code.daemon.ui

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemSeverity
import noria.NoriaContext

private class CardsWithModifier(val editor: EditorEntity, val infoItems: List<Pair<ProblemSeverity, Int>>, val reloading: Boolean) : (NoriaContext) -> Unit by { context: NoriaContext ->
  context.withAutoImport(editor = editor) {
    CardsCollapsed(circleDiameter = cardSize, infoItems = infoItems, reloading = reloading)
  }
}
