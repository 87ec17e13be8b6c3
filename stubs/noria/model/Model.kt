/* Stand-in for the host's action and popup model (noria.model): building actions, event propagation, popup placement. */
package noria.model

/** Builds an action whose [handler] is evaluated against each context it is asked about. */
fun buildAction(actionId: ActionId, name: String, handler: ActionBuilder.() -> Any?): Action = Action(actionId, name, handler)

/** Whether an event handler consumed the event or passes it on. */
enum class Propagate { STOP, CONTINUE }

enum class PopupPlace { Top, Bottom, Left, Right }

enum class PopupFocusPolicy { CloseOnUnfocus, NonFocusable }
