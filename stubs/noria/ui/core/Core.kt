/* Stand-in for the host UI framework's core (noria.ui.core): scrolling state, and the actions that a shown UI offers. */
package noria.ui.core

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.testTag
import noria.LocalNoriaContext
import noria.NoriaContext
import noria.model.Action
import noria.model.ActionContext
enum class ScrollDirection { VERTICAL }

/** How far a scrolled view is scrolled, in pixels. */
data class ScrollState(val offset: Int) {
  companion object {
    fun empty(): ScrollState = ScrollState(0)
  }
}

/** Catches the action context of the place where its modifier is. */
class ActionContextCollector {
  var actionContext: ActionContext? = null

  /** The context where the collector's modifier is (with [focused], the focused component's: the same in the shell). */
  fun collectActionContext(focused: Boolean): ActionContext = actionContext ?: ActionContext(emptyMap())
}

fun Modifier.actionContextCollector(collector: ActionContextCollector): Modifier = composed {
  collector.actionContext = LocalNoriaContext.current.actionContext
  this
}

enum class Initiator { MouseEvent, KeyboardEvent }

data class TestDataKey<T>(val name: String)

/** The UI's test data: the latest value that a drawn part gave under each key's name. */
object TestData {
  val values: MutableMap<String, Any?> = java.util.concurrent.ConcurrentHashMap()
}

/** Marks the part for UI tests and records [value] under [key] in [TestData]. */
fun <T> Modifier.testData(key: TestDataKey<T>, value: T): Modifier {
  if (value != null) TestData.values[key.name] = value
  return testTag(key.name)
}

/** Composes [body]; scrolling inside does not scroll what is around it. */
@Composable
fun scrollPropagationBlocker(body: @Composable NoriaContext.() -> Unit) {
  Box { LocalNoriaContext.current.body() }
}

/** Composes [content] as a part that recomposes on its own. */
@Composable
fun NoriaContext.boundary(content: @Composable NoriaContext.() -> Unit) {
  content()
}

@Composable
fun <T> NoriaContext.boundary(content: @Composable NoriaContext.() -> T): T = content()

/** The actions of the components that are composed now. */
object ContextActions {
  val active: MutableList<Action> = java.util.concurrent.CopyOnWriteArrayList()
}

/** Offers [actions] while the component is composed. */
@Composable
fun Modifier.contextActions(vararg actions: Action): Modifier {
  DisposableEffect(*actions) {
    ContextActions.active.addAll(actions)
    onDispose { ContextActions.active.removeAll(actions.toSet()) }
  }
  return this
}

/** Names the subtree for the host's UI tests. */
fun Modifier.markTestSubtree(name: String): Modifier = testTag(name)

/** A set of test data keys named under [prefix]. */
open class TestDataKeys(val prefix: String) {
  fun <T> key(name: String): TestDataKey<T> = TestDataKey("$prefix.$name")
}

/** A component that can take the keyboard focus. */
class FocusNode(val name: String)

/** The focus node of the component that composes. */
val NoriaContext.focusNode: FocusNode get() = FocusNode(toString())

/** Offers [actions] while the component is composed, before the actions of what is around it. */
@Composable
fun Modifier.overrideContextActions(vararg actions: Action): Modifier = contextActions(*actions)

/** Where work off the UI thread runs (a produced value's computation). */
object OffshoreContext

/** How a list scrolls to a row: [Padded] keeps room above and below it. */
sealed class ScrollKind {
  data class Padded(val top: androidx.compose.ui.unit.Dp, val bottom: androidx.compose.ui.unit.Dp) : ScrollKind()
}
