/*
 * Builds the stop-snippet action. The action requires an editor and SnippetDataKey, is bound to
 * the Cancel trigger, and passes the editor requirement to StopSnippetActionDynamic.
 */
package fleet.frontend.code.snippets

import fleet.frontend.actions.FleetDataKeys

import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter

internal object StopSnippetActionInit : (ActionBuilder) -> Presenter {
  override fun invoke(builder: ActionBuilder): Presenter {
    val editor = builder.required(FleetDataKeys.editorEntity)
    // Only the presence of this key is required; its value is not read here.
    builder.required(SnippetDataKey)
    builder.shortcut(CommonTrigger.Cancel)
    return builder.dynamic(StopSnippetActionDynamic(editor))
  }
}
