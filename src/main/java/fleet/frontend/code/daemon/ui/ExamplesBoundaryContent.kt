/*
 * Composable that shows an editor boundary inside a rounded, full-width box on the popup editor
 * background, swapping in syntax-highlighted editor data whenever the AST held in astState is set
 * or replaced.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import fleet.ast.AST
import fleet.com.jetbrains.lang.syntax.SyntaxNode
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.lang.ASTHighlighter

import noria.NoriaContext
import noria.model.components.editor.EditorModel
import noria.model.components.editor.TextAttributesKey
import noria.model.components.editor.close
import noria.remember
import noria.ui.components.editor.EditorData

@Composable
private fun NoriaContext.boundaryContent(
  model: EditorModel,
  astState: MutableState<AST<*>?>,
  simpleData: EditorData,
  highlighters: List<(SyntaxNode) -> List<TextAttributesKey>>,
) {
  // Keyed on the current AST, so the highlighter is built once per AST value; while the AST is
  // null, simpleData is shown as it is.
  val data = remember(astState.value) {
    // recompute highlightning if we update AST
    astState.value?.let { ast ->
      val syntaxHighlighter = ASTHighlighter(highlighters).close(ast)
      simpleData.copy(ast = astState.value, syntaxHighlighter = syntaxHighlighter)
    } ?: simpleData
  }
  // Clipping comes before background, so the fill follows the 5 dp rounded corners;
  // propagateMinConstraints passes the box's minimum size on to the boundary content.
  Box(Modifier.clip(RoundedCornerShape(5.dp)).fillMaxWidth().background(theme[ThemeKeys.popupEditorBackground]),
      propagateMinConstraints = true) {
    EditorBoundaryContent(data, model)
  }
}
