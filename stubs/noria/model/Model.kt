/* Stand-in for the host's action model (noria.model): popup placement, the action registrar's name here, performing by trigger, derived data keys, building an action apart. */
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

/** A key as the focus layers hold it. */
typealias FocusDataKey<T, F> = DataKey<T>

/** A key whose values are computed from the other keys' data. */
abstract class DerivedDataKey<T> : DataKey<T>("derived") {
  abstract val identifier: String

  abstract fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<T>>

  override fun toString(): String = identifier
}

/** Whether a handled event goes on to the next handler. */
enum class Propagate { STOP, CONTINUE }

/** An action built apart from the registry, e.g. one that a popup offers while it has the focus. */
fun buildAction(id: ActionId, name: String, body: ActionBuilder.() -> Unit): Action = Action(id, name, body)
