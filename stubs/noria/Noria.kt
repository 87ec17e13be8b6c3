/*
 * Stand-in for the host's UI framework (noria), built on real Compose: a NoriaContext is the
 * receiver of the plugin's UI functions while they compose.
 */
package noria

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocal
import androidx.compose.runtime.DisallowComposableCalls
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import noria.model.ActionContext


/** Computes [body] where the UI reads it; the stand-in keeps no cache, so it is always current. */
inline fun <T> memo(body: () -> T): T = body()

/** Keys the UI that [body] builds by [key], so it keeps its own state as a list changes. */
@androidx.compose.runtime.Composable
fun scope(key: Any?, body: @androidx.compose.runtime.Composable () -> Unit) {
  androidx.compose.runtime.key(key) { body() }
}

open class NoriaContext(val actionContext: ActionContext = ActionContext(emptyMap())) {
  /** The framework's runtime state where this composes: the stand-in keeps none (Compose's keys keep the scopes). */
  val noriaState: noria.impl.NoriaState? get() = null

  /** The value of [local] where this composes. */
  @Composable
  fun <T> getCurrent(local: CompositionLocal<T>): T = local.current
}

/** The context of the UI that composes: the shell provides it. */
val LocalNoriaContext = staticCompositionLocalOf { NoriaContext() }

/** Where the texts that the UI shows are written as it composes, for the shell to print; null when not asked. */
val LocalShownTexts = staticCompositionLocalOf<MutableList<String>?> { null }

@Composable
inline fun <T> remember(crossinline calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember(calculation)

@Composable
@JvmName("rememberIn")
inline fun <T> NoriaContext.remember(crossinline calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember(calculation)

/** Marks a composable that composes in its caller's scope. */
@Target(AnnotationTarget.FUNCTION)
annotation class OptOutFromScopes

/** [calculation]'s value, computed again when [key] changes. */
@Composable
inline fun <T> remember(key: Any?, crossinline calculation: @DisallowComposableCalls () -> T): T =
  androidx.compose.runtime.remember(key) { calculation() }

/** A value that the UI reads and changes; what reads it composes again when it changes. */
open class StateCell<T>(initial: T, policy: androidx.compose.runtime.SnapshotMutationPolicy<T> = androidx.compose.runtime.structuralEqualityPolicy()) {
  private val state = androidx.compose.runtime.mutableStateOf(initial, policy)
  open var value: T
    get() = state.value
    set(value) {
      state.value = value
    }

  fun read(): T = value

  fun update(f: (T) -> T) {
    value = f(value)
  }
}

/** A cell of UI state, made by [init] the first time it composes. */
@Composable
fun <T> NoriaContext.state(init: () -> T): StateCell<T> = androidx.compose.runtime.remember { StateCell(init()) }

/** A cell of UI state, made anew by [init] whenever [key] changes. */
@Composable
fun <T> NoriaContext.state(key: Any?, init: () -> T): StateCell<T> = androidx.compose.runtime.remember(key) { StateCell(init()) }

fun <T> StateCell<T>.set(value: T) {
  this.value = value
}


/** Sets the cell's value; a null value (a side that a resize left as it was) leaves the cell as it is. */
@JvmName("setCell")
fun <T> set(cell: StateCell<T>, value: T?) {
  if (value != null) cell.value = value
}

/** A cell that keeps its value while it is composed. */
@Composable
fun <T> state(init: () -> T): StateCell<T> = androidx.compose.runtime.remember { StateCell(init()) }

/** A cell whose value [getter] reads; a change of it goes to [setter] as the function from the old value to the new. */
@Composable
fun <T> state(getter: () -> T, setter: ((T) -> T) -> Unit): StateCell<T> =
  object : StateCell<T>(getter()) {
    override var value: T
      get() = getter()
      set(value) = setter { value }
  }

/** Reads [provider] where the UI reads it. */
fun <T> NoriaContext.memo(provider: (NoriaContext) -> T): T = provider(this)


/** Composes [body] in its own group, keyed by [key], so that it keeps its state apart from its siblings'. */
@Composable
inline fun <T> NoriaContext.scope(key: Any?, body: @Composable NoriaContext.() -> T): T = key(key) { body() }

/** The context in which a UI callback (not a composable) runs, and a remembered closure is built. */
open class ClosureContext

/** A cell that the UI reads. */
typealias Cell<T> = StateCell<T>

/** Runs [body] after each composition that reads it (its reads and writes of cells are the UI's). */
@Composable
fun cell(body: () -> Unit) {
  androidx.compose.runtime.SideEffect(body)
}

/** A cell whose value [getter] reads where the UI composes; a change of it goes to [setter] as the function from the old value to the new. */
@Composable
fun <T> NoriaContext.state(getter: (ClosureContext) -> T, setter: ((T) -> T) -> Unit): StateCell<T> =
  object : StateCell<T>(getter(ClosureContext())) {
    override var value: T
      get() = getter(ClosureContext())
      set(value) = setter { value }
  }

/** Whether this composes a read-only copy of the UI, where no effect is to run: the shell composes none. */
val NoriaContext.isReadOnly: Boolean get() = false

/** Whether the icons and spinners drawn are told among the shown texts too (as `[name]`): the shell asks so for the problems view. */
val LocalShownMarks = staticCompositionLocalOf { false }

/** Tells a drawn mark (an icon, a spinner) among the shown texts, where the shell asks for marks. */
@Composable
fun showMark(name: String) {
  if (LocalShownMarks.current) tellShown("[$name]")
}

/** Bumped to have every drawn text told again to the shown texts, without composing the UI anew (its state stays). */
val ShownTextsRound = androidx.compose.runtime.mutableIntStateOf(0)

/** Tells a drawn [text] to the shown texts, where the shell asks for them: again in each round of [ShownTextsRound]. */
@Composable
fun tellShown(text: String) {
  val texts = LocalShownTexts.current ?: return
  ShownTextsRound.intValue
  texts.add(text)
}

/** A cell of what [body] computes, again each time it composes. */
@Composable
fun <T> NoriaContext.cell(body: NoriaContext.() -> T): StateCell<T> {
  val value = body()
  return androidx.compose.runtime.remember { StateCell(value) }.also { it.value = value }
}

/** Reads the cell without making the reader depend on it. */
fun <T> StateCell<T>.readNonReactive(): T = androidx.compose.runtime.snapshots.Snapshot.withoutReadObservation { value }
