/*
 * Draws one expression chooser entry. It splits the chooser editor's document text into lines and,
 * when the item's target range is non-empty, passes those lines, the range and the cell colours to
 * renderExpression. An empty range draws nothing and only writes a debug log message through
 * ChooserPopupRendererEntity.logger.
 */
package fleet.frontend.code.extract

import andel.text.isNotEmpty
import andel.text.textLines

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import fleet.api.SymbolLocation
import fleet.compose.theme.components.ItemCellColors

import noria.NoriaContext
import noria.impl.RTenterScope
import noria.impl.RTexitScope

internal class ChooserExpressionItemCellContent(private val expressionChooserEntity: ExpressionChooserPopupEntity,
                                               private val item: SymbolLocation) : @Composable (RowScope, ItemCellColors) -> Unit {
  @Composable override fun invoke(row: RowScope, colors: ItemCellColors) {
    val lines = expressionChooserEntity.editor.document.text.view().textLines();
    val targetRange = item.targetRange;
    
    if (targetRange.isNotEmpty()) {
      // The cast throws ClassCastException if the RowScope given here is not also a NoriaContext.
      val context = row as NoriaContext;
      RTenterScope(context, 625);
      context.renderExpression(lines, targetRange, colors);
      RTexitScope(context);
    } else {
      ChooserPopupRendererEntity.logger.debug { """Nothing to show. Target range is empty for item: """ + item };
    }
  }
}
