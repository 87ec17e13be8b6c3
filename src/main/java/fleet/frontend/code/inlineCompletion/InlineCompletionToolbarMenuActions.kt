/*
 * The toolbar menu's items: turning the AI completion service off (its own action, which its
 * plugin registers) and toggling the ghost text's syntax highlighting.
 */
package fleet.frontend.code.inlineCompletion

import noria.model.ActionContext
import noria.model.ActionId
import noria.model.performAction

/** The action of the AI completion service's plugin that turns its completion off. */
val DisableAiCompletionActionId = ActionId("ai/disable-ai-completion")

internal fun inlineCompletionToolbarDisableAiAction(actionContext: ActionContext) {
  performAction(actionContext, DisableAiCompletionActionId)
}

internal fun inlineCompletionToolbarHighlightingAction(actionContext: ActionContext) {
  performAction(actionContext, ToggleInlineCompletionHihglightingActionId)
}
