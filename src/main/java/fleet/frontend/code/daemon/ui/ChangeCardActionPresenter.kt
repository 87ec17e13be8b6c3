/*
 * Presents the change-card action: while the alt-enter entity exists it registers a callback bound
 * to the target list item, otherwise the action is hidden.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.exists
import noria.model.PresenterScope
import noria.model.Requirement
import noria.ui.components.list.ListItem

internal class ChangeCardActionPresenter(private val state: AltEnterEntity, private val targetItem: Requirement<ListItem<*>>) : (PresenterScope) -> Unit {
  override fun invoke(presenterScope: PresenterScope) {
    if (state.exists()) {
      presenterScope.callback(ChangeCardActionCallback(targetItem, state))
    }
    else {
      presenterScope.setHidden(true)
    }
  }
}
