/* Stand-in for the host's action model (noria.model): popup placement, the action registrar's name here, and performing by trigger. */
package noria.model

/** Where a popup stands relative to its anchor. */
enum class PopupPlace { Top }

/** Whether a popup takes the keyboard focus. */
enum class PopupFocusPolicy { NonFocusable, CloseOnUnfocus }

typealias ActionRegistrar = fleet.frontend.actions.ActionRegistrar

/** The data key under which the host hands in how to perform the action bound to a trigger. */
val ActionPerformerKey: DataKey<(CommonTrigger) -> Unit> = DataKey("actionPerformer")

/** Performs the action that [trigger] is bound to in [context], as pressing its shortcut would. */
fun performAction(context: ActionContext, trigger: CommonTrigger) {
  context[ActionPerformerKey]?.invoke(trigger)
}
