/*
 * Supplies the list model for a string chooser popup by forwarding to createListModel.
 */
package fleet.frontend.code.extract

import noria.NoriaContext
import noria.ui.components.list.ListModel

object StringChooserListRenderer : (NoriaContext, StringChooserPopupEntity) -> ListModel<*> by { noriaContext, entity ->
  createListModel(noriaContext, entity)
}
