/*
 * Stand-in for the host's action model (noria.model): action ids, data keys and contexts, action
 * builders whose requirements and presenters are evaluated against a context, callbacks, and the
 * shortcuts (CommonTrigger) that actions bind.
 */
package noria.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

data class ActionId(val id: String) : Trigger {
  override fun toString(): String = id
}

open class DataKey<T>(val name: String) {
  override fun toString(): String = name

  /** This key's entry among the focused components' data, the first when there are several. */
  @Suppress("UNCHECKED_CAST")
  fun getWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): ActionContext.Data<T>? =
    map.entries.firstOrNull { it.key == this }?.value?.maxByOrNull { it.weight } as ActionContext.Data<T>?
}

/** What an action sees: the focused editor and whatever the invocation adds. */
class ActionContext(val values: Map<DataKey<*>, Any?>) {
  /** This context with [key] set to [value]. */
  fun <T> put(key: DataKey<T>, value: T): ActionContext = ActionContext(values + (key to value))

  /** A derived key's value is computed from the focused components' data. */
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(key: DataKey<T>): T? =
    if (key is DerivedDataKey<T>) key.getAllWeighted(focusData()).firstOrNull()?.value else values[key] as T?

  /** The values of the focus keys, each at focus layer 0 with weight 0. */
  private fun focusData(): Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<Data<Any>>> =
    values.entries.filter { it.key is FocusDataKey<*, *> && it.value != null }
      .associate { (key, value) -> key as FocusDataKey<*, *> to listOf(Data(value!!, 0, 0)) }

  /** A value that a component at [focusLayerIndex] gives, with its [weight]. */
  data class Data<out T>(val value: T, val focusLayerIndex: Int, val weight: Int)
}

object CommonDataKeys {
  val invokedFromMenu: DataKey<Boolean> = DataKey("invokedFromMenu")
  val keyboardModifiers: DataKey<androidx.compose.ui.input.pointer.PointerKeyboardModifiers> = DataKey("keyboardModifiers")
  val initiator: DataKey<noria.ui.core.Initiator> = DataKey("initiator")
}

enum class CommonTrigger {
  ApplyPrimaryQuickFix, Cancel, ClosePopup, Completion, CompleteStatement, Confirm, DeleteBackward,
  DeleteWordBackward, ExtractFunction, ExtractVariable, FindUsages, FocusNext, FocusPrev, FollowHyperLink,
  GoToDefinition, GoToImplementations, GoToSuper, GoToTypeDefinition, Inline, NextUsage, OptimizeImports,
  PrevUsage, QuickFixes, ReformatCode, Rename, ShowDocumentation, ShowExpressionType, ShowParameterInfo,
  ShowTooltip, SmartCompletion, Tab, ToggleQuickFixesPreview,
}

class Requirement<T>(val key: DataKey<T>, val required: Boolean)

/** What runs when the action is performed. */
class PerformScope(val coroutineScope: CoroutineScope, private val context: ActionContext) {
  val actionContext: ActionContext get() = context

  val <T> Requirement<T>.value: T @JvmName("valueOf") get() = getValue(this)

  internal var propagated = false

  /** Passes the invocation on to the next action that applies. */
  fun propagate() {
    propagated = true
  }

  fun <T> getValue(requirement: Requirement<T>): T = context[requirement.key] as T

  /** The value of [key] in the context. */
  operator fun <T> get(key: DataKey<T>): T? = context[key]

  val __internalActionContext: ActionContext get() = context

  /** Launches [block] in the action's coroutine scope. */
  fun launch(block: suspend CoroutineScope.() -> Unit): kotlinx.coroutines.Job = coroutineScope.launch(block = block)
}

/** An evaluated action: its callback, or none where it does not apply in the context. */
class Presenter(val callback: (PerformScope.() -> Unit)?, val name: String? = null)

open class PresenterScope(val context: ActionContext) {
  internal var callback: (PerformScope.() -> Unit)? = null
  internal var hidden = false
  /** The name shown for the action in this context, where it differs from the registered one. */
  var name: String? = null

  /** A hidden action is not offered: it does not apply in the context. */
  fun setHidden(hidden: Boolean) {
    this.hidden = hidden
  }

  fun callback(body: PerformScope.() -> Unit): Presenter {
    callback = body
    return presenter()
  }

  fun action(body: PerformScope.() -> Unit) = callback(body)

  @Suppress("UNCHECKED_CAST")
  fun <T> getValue(requirement: Requirement<T>): T = context[requirement.key] as T

  val <T> Requirement<T>.value: T @JvmName("presentedValueOf") get() = getValue(this)

  fun presenter(): Presenter = Presenter(if (hidden) null else callback, name)
}

class ActionBuilder(context: ActionContext) : PresenterScope(context) {
  val shortcuts = mutableListOf<CommonTrigger>()
  internal var missingRequirement = false

  fun shortcut(trigger: CommonTrigger) {
    shortcuts.add(trigger)
  }

  /** Other names the action is found by in a search of actions (the shell finds actions by id). */
  fun nameAliases(vararg names: String) {}

  fun <T> required(key: DataKey<T>): Requirement<T> {
    if (context[key] == null) missingRequirement = true
    return Requirement(key, true)
  }

  fun <T> optional(key: DataKey<T>): Requirement<T?> = Requirement(key, false) as Requirement<T?>

  /** Evaluates [body] now, where every requirement is met. */
  fun dynamic(body: PresenterScope.() -> Unit): Presenter {
    if (!missingRequirement) body()
    return presenter()
  }
}

/** A registered action: [body] is evaluated against each context it is asked about. */
class Action(val id: ActionId, val name: String, private val body: ActionBuilder.() -> Any?) {
  /** The callback in [context] and the action's shortcuts, or a null callback where it doesn't apply. */
  fun present(context: ActionContext): Pair<Presenter, List<CommonTrigger>> {
    val builder = ActionBuilder(context)
    val result = builder.body()
    val presenter = (result as? Presenter) ?: builder.presenter()
    return (if (builder.missingRequirement) Presenter(null) else presenter) to builder.shortcuts
  }

  /** Runs the action; false when it does not apply or passed the invocation on. */
  fun perform(context: ActionContext, scope: CoroutineScope): Boolean {
    val callback = present(context).first.callback ?: return false
    val performScope = PerformScope(scope, context)
    performScope.callback()
    return !performScope.propagated
  }
}
