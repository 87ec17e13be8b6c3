/*
 * Handles a confirmed choice in the snippets popup list by inserting the snippet into the editor
 * returned by getLastEditorEntity.
 */
package fleet.frontend.code.snippets

import fleet.frontend.actions.getLastEditorEntity
import fleet.kernel.plugins.PluginScope
import noria.model.Propagate
import noria.ui.events.HandlerScope

class SnippetsPopupListModelHandler(private val pluginScope: PluginScope) : (HandlerScope, List<SnippetWithPrefix>) -> Propagate {
  override fun invoke(handlerScope: HandlerScope, confirmedSnippets: List<SnippetWithPrefix>): Propagate {
    // Only a single confirmed snippet is inserted, so empty or multi-item confirmations do
    // nothing.
    confirmedSnippets.singleOrNull()?.let { snippet ->
      with(pluginScope) {
        handlerScope.actionContext.getLastEditorEntity()?.insertSelectedSnippet(snippet, this)
      }
    }

    // Propagation stops in every case, even when nothing was inserted.
    return Propagate.STOP
  }
}
