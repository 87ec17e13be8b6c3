/* Stand-in for the host's action model (noria.model): popup placement, the action registrar's name here, performing by trigger, derived data keys, building an action apart. */
package noria.model

typealias ActionRegistrar = fleet.frontend.actions.ActionRegistrar

/** The data key under which the host hands in how to perform the action bound to a trigger. */
val ActionPerformerKey: DataKey<(CommonTrigger, ActionContext) -> Unit> = DataKey("actionPerformer")

/** Performs the action that [trigger] is bound to in [context], as pressing its shortcut would. */
fun performAction(context: ActionContext, trigger: CommonTrigger) {
  context[ActionPerformerKey]?.invoke(trigger, context)
}

/** The data key under which the host hands in how to perform an action by its id. */
val ActionIdPerformerKey: DataKey<(ActionId, ActionContext) -> Unit> = DataKey("actionIdPerformer")

/** Performs the action [actionId] in [context]. */
fun performAction(context: ActionContext, actionId: ActionId) {
  context[ActionIdPerformerKey]?.invoke(actionId, context)
}

@JvmName("performActionIn")
fun ActionContext.performAction(trigger: CommonTrigger) = performAction(this, trigger)

/** What invokes an action: its id, or a shortcut. */
interface Trigger

/** A key whose value the focused component gives. */
class FocusDataKey<T, V>(name: String) : DataKey<T>(name)

/** A key whose values are computed from the focused components' data. */
abstract class DerivedDataKey<T> : DataKey<T>("derived") {
  open val identifier: String get() = name

  abstract fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<T>>

  override fun toString(): String = identifier
}

/** The host's own actions. */
enum class FleetActionIds(val id: ActionId) {
  ShowGotoPanel(ActionId("goto/everywhere")),
  ShowGotoSymbolPanel(ActionId("goto/symbol")),
  NextProblem(ActionId("editor/next-problem")),
  PrevProblem(ActionId("editor/previous-problem")),
}

/** Builds an action whose [handler] is evaluated against each context it is asked about. */
fun buildAction(actionId: ActionId, name: String, handler: ActionBuilder.() -> Any?): Action = Action(actionId, name, handler)

@JvmName("buildActionOf")
fun ActionId.buildAction(displayName: String, handler: ActionBuilder.() -> Any?): Action = Action(this, displayName, handler)

/** Whether an event handler consumed the event or passes it on. */
enum class Propagate { STOP, CONTINUE }

/** Where a popup stands relative to its anchor. */
enum class PopupPlace { Top, Bottom, Left, Right }

/** Whether a popup takes the keyboard focus. */
enum class PopupFocusPolicy { CloseOnUnfocus, NonFocusable }

/** A data key that one component at most provides. */
class UniqueDataKey<T>(name: String) : DataKey<T>(name)

/** Which way a popup grows from its place. */
enum class PopupDirection { TopToBottom, BottomToTop, LeftToRight, RightToLeft }
