/*
 * Stand-in for the host's action model (noria.model), continued: triggers, keys derived from the
 * focused components' data, and the host's own action ids.
 */
package noria.model

/** What invokes an action: its id, or a shortcut. */
interface Trigger

/** A key whose value the focused component gives. */
class FocusDataKey<T, V>(name: String) : DataKey<T>(name)

/** A key whose values are computed from the focused components' data. */
abstract class DerivedDataKey<T> : DataKey<T>("derived") {
  abstract fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<T>>
}

/** The host's own actions. */
enum class FleetActionIds(val id: ActionId) {
  ShowGotoPanel(ActionId("goto/everywhere")),
  ShowGotoSymbolPanel(ActionId("goto/symbol")),
}
