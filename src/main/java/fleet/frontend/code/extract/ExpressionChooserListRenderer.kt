/*
 * Builds the list model for an expression chooser popup by passing the UI context and entity to
 * createListModel.
 */
package fleet.frontend.code.extract

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.ui.components.list.ListModel

object ExpressionChooserListRenderer : @Composable (NoriaContext, ExpressionChooserPopupEntity) -> ListModel<*> by { noriaContext, entity ->
  noriaContext.createListModel(entity)
}
