/* Stand-in for the host's window layout (fleet.frontend.layout): the window (an entity), its tab groups and its dialogs (kept for the shell to print). */
package fleet.frontend.layout

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.navigation.ViewEntity
import kotlinx.serialization.builtins.serializer
import noria.ui.components.DialogFocusPolicy

/** A window of the host: the shell has one, "main". */
data class Window(override val eid: EID) : Entity {
  val name: String by NameAttr

  companion object : EntityType<Window>(Window::class, ::Window) {
    val NameAttr = requiredValue("name", String.serializer())
  }
}

typealias WindowEntity = Window

/** A group of tabs of a window: the shell shows views in no tabs. */
data class TabGroupEntity(override val eid: EID) : Entity {
  companion object : EntityType<TabGroupEntity>(TabGroupEntity::class, ::TabGroupEntity)
}

data class ShowOpts(
  val focus: Boolean = true,
  val userInitiated: Boolean = true,
  val position: Window? = null,
  val windowEntity: Window? = position,
  val showClosingTab: Boolean = false,
  val showSurrogatingBlock: Boolean = false,
  val showTargetTabGroupEntity: TabGroupEntity? = null,
  val targetWindowEntity: WindowEntity? = windowEntity,
  /** The window where the view opens. */
  val where: Window? = targetWindowEntity,
)

/** The window that had the focus last: the shell's one (made when first asked for). */
fun lastFocusedWindow(): Window = Window.all().firstOrNull() ?: ChangeScope.transact {
  Window.all().firstOrNull() ?: new(Window) { it[Window.NameAttr] = "main" }
}

/** A tab of a window, showing a view; a preview tab is replaced by the next file opened. */
data class Tab(val view: ViewEntity<*>, val preview: Boolean)

/** The tab that shows the view: the shell shows views in no tabs. */
fun ViewEntity<*>.tab(): Tab? = null

/** Makes the tab a regular one; the shell has no preview tabs to keep. */
fun resetPreviewForTab(change: ChangeScope, tab: Tab) {}

/** The kind of a dialog, with the entity that holds its data. */
data class DialogKey<T : Entity>(val id: String) {
  override fun toString(): String = id
}

/** What closes a dialog: the Cancel trigger, or the focus leaving it. */
enum class CloseOn { CANCEL, FOCUS_LOSS }

/** A dialog shown in a window's layout, with its data in [userEntity]. */
class DialogEntity<T : Entity>(val key: DialogKey<T>, val userEntity: T, val closeOn: Set<CloseOn>, val focusPolicy: DialogFocusPolicy)

/** The layout of a window: where its dialogs show. */
class WindowLayout(val window: WindowEntity)

fun layout(window: WindowEntity): WindowLayout = WindowLayout(window)

/** The dialogs shown now, the latest last. */
object ShownDialogs {
  val dialogs: MutableList<DialogEntity<*>> = java.util.concurrent.CopyOnWriteArrayList()

  /** Closes the latest dialog that [closeOn] closes: false where none does. */
  fun close(closeOn: CloseOn): Boolean = dialogs.lastOrNull { closeOn in it.closeOn }?.let { dialogs.remove(it) } ?: false
}

/** The dialogs of [key] shown now. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity> ChangeScope.shownDialogs(key: DialogKey<T>): List<DialogEntity<T>> =
  ShownDialogs.dialogs.filter { it.key == key } as List<DialogEntity<T>>

/** Shows the dialog of [key] with the data of [entity] in [layout]. */
fun <T : Entity> ChangeScope.showDialog(layout: WindowLayout, key: DialogKey<T>, entity: T, closeOn: Set<CloseOn>, focusPolicy: DialogFocusPolicy) {
  ShownDialogs.dialogs.add(DialogEntity(key, entity, closeOn, focusPolicy))
}
