/*
 * Renders a chooser popup over plain string items by delegating to the shared renderChooserPopup.
 */
package fleet.frontend.code.extract

import fleet.kernel.plugins.PluginScope
import noria.model.components.editor.EditorPopup

object StringChooserRenderer : (PluginScope, ChooserPopupEntity<String>) -> EditorPopup by {
  pluginScope, entity ->
  pluginScope.renderChooserPopup(entity)
}
