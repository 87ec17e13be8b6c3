/*
 * Popup-place callback that saves where the completion popup was placed by queuing an asynchronous
 * PopupPlaceChange for the session.
 */
package fleet.frontend.code.completion

import fleet.kernel.plugins.PluginScope
import noria.ClosureContext
import noria.model.PopupPlace

internal class EditorPopupPlace(val pluginScope: PluginScope, val dbCompletion: CompletionSessionEntity) : (ClosureContext, PopupPlace) -> Unit {
  override fun invoke(context: ClosureContext, place: PopupPlace) {
    pluginScope.changeAsync(PopupPlaceChange(dbCompletion, place))
  }
}
