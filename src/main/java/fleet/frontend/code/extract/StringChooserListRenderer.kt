/*
 * Supplies the list model for a string chooser popup by forwarding to createListModel.
 */
package fleet.frontend.code.extract

import androidx.compose.runtime.Composable
import noria.NoriaContext
import noria.ui.components.list.ListModel

object StringChooserListRenderer : @Composable (NoriaContext, StringChooserPopupEntity) -> ListModel<*> by { noriaContext, entity ->
  noriaContext.createListModel(entity)
}
