/*
 * Builds the smart completion action: it requires an editor entity, binds the smart completion
 * shortcut, and returns a smart-mode presenter wrapping a presenter builder given that
 * requirement.
 */
package fleet.frontend.code.completion

import fleet.frontend.actions.FleetDataKeys
import fleet.plugins.smartMode.frontend.api.smartModeDynamic

import noria.model.ActionBuilder
import noria.model.CommonTrigger
import noria.model.Presenter
import noria.model.Requirement

internal object SmartCompletionActionBuilder : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    val editorEntity: Requirement<*> = buildAction.required(FleetDataKeys.editorEntity)
    buildAction.shortcut(CommonTrigger.SmartCompletion)
    return buildAction.smartModeDynamic(SmartCompletionPresenterBuilder(editorEntity))
  }
}
