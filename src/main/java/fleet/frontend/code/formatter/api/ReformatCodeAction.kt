/*
 * Creates the reformat-code action by binding its shortcut, requiring the editor entity and
 * optionally reading the invoked-from-menu key, then delegating to reformatActionCallback only
 * when the editor's document is writable.
 */
package fleet.frontend.code.formatter.api

import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.plugins.PluginScope
import noria.model.ActionBuilder
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.Presenter

internal class ReformatCodeAction(private val pluginScope: PluginScope) : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    builder.shortcut(CommonTrigger.ReformatCode)

    val editorEntityRef = builder.required(FleetDataKeys.editorEntity)
    val invokedFromMenuRef = builder.optional(CommonDataKeys.invokedFromMenu)
    return builder.dynamic {
      val editorEntity = getValue(editorEntityRef)
      if (editorEntity.document.writable) {
        reformatActionCallback(
          editorEntity,
          getValue(invokedFromMenuRef) != null,
          pluginScope
        )
      }
    }
  }
}
