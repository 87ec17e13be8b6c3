/*
 * Wraps renderChooserPopup so a chooser popup entity holding symbol locations can be rendered as
 * an editor popup.
 */
package fleet.frontend.code.extract

import fleet.api.SymbolLocation
import fleet.kernel.plugins.PluginScope
import noria.model.components.editor.EditorPopup

object ExpressionChooserRenderer:
  (PluginScope, ChooserPopupEntity<SymbolLocation>) -> EditorPopup by
  { pluginScope, entity ->
    pluginScope.renderChooserPopup(entity)
  }
