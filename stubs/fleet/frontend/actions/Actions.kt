/* Stand-in for the host's action registration (fleet.frontend.actions) and its common data keys. */
package fleet.frontend.actions

import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.DataKey
import kotlinx.coroutines.launch

object FleetDataKeys {
  val editorEntity: DataKey<EditorEntity> = EditorEntity.TYPE
  val lastEditorEntity: DataKey<EditorEntity> = EditorEntity.TYPE
  val window: DataKey<fleet.frontend.layout.Window> = DataKey("window")
  /** The ghost text (speculative edits) that the focused editor shows, if any. */
  val speculativeEdits: DataKey<fleet.frontend.editor.SpeculativeEditsEntity> = noria.model.FocusDataKey<fleet.frontend.editor.SpeculativeEditsEntity, fleet.frontend.editor.SpeculativeEditsEntity>("speculativeEdits")
}

/** The editor that last had the focus. */
fun noria.model.ActionContext.getLastEditorEntity(): EditorEntity? = this[FleetDataKeys.lastEditorEntity]

class ActionRegistrar(private val scope: ContributionScope) {
  fun <R> action(id: ActionId, name: String, body: ActionBuilder.() -> R) {
    scope.contribute("action", id.id, Action(id, name, body))
  }
}

fun ContributionScope.actions(body: ActionRegistrar.() -> Unit) {
  ActionRegistrar(this).body()
}

/** Told of each text typed into an editor, after it is inserted: it may start a rename. */
interface HackyRenamer {
  suspend fun scheduleRenameIfNeeded(editorEntity: EditorEntity, insertedValue: String)
}

fun ContributionScope.hackyRenamer(renamer: HackyRenamer) {
  contribute("hackyRenamer", renamer::class.simpleName ?: "", renamer)
}

/** The window where the action was invoked. */
val noria.model.ActionContext.windowEntity: fleet.frontend.layout.Window get() = fleet.frontend.layout.lastFocusedWindow()

/** Action ids whose use the host reports in its usage statistics. */
fun ContributionScope.reportedActions(ids: () -> Iterable<*>) {
  contribute("reportedActions", "", ids())
}

/** Registers the built actions. */
fun ContributionScope.actions(vararg actions: Action) {
  actions.forEach { contribute("action", it.id.id, it) }
}

/** The tag of the actions that the host's supervisor (window-level) layer serves. */
const val SUPERVISOR_TAG: String = "supervisor"

val noria.model.ActionContext.editorEntity: EditorEntity? @JvmName("editorEntityOf") get() = this[FleetDataKeys.editorEntity]

fun getEditorEntity(actionContext: noria.model.ActionContext): EditorEntity? = actionContext.editorEntity

@JvmName("editorEntityIn")
fun noria.model.ActionContext.getEditorEntity(): EditorEntity? = editorEntity

/**
 * An action for the host's developers: where the context holds the [requires] keys, performing it
 * runs the block that [block] makes for the context in the action's coroutine scope.
 */
fun InternalAction(
  id: ActionId,
  name: String,
  requires: Set<DataKey<*>>,
  block: (noria.model.ActionContext) -> suspend (kotlinx.coroutines.CoroutineScope) -> Unit,
): Action = Action(id, name) {
  requires.forEach { required(it) }
  callback {
    val run = block(actionContext)
    coroutineScope.launch { run(this) }
  }
}

/** The tab group where the action was invoked: the shell shows views in no tab groups. */
val noria.model.ActionContext.tabGroup: fleet.frontend.layout.TabGroupEntity? get() = null
/** The usage statistics of actions: what every action event carries. */
object ActionsReports {
  object FieldsDescriptor : com.jetbrains.fus.reporting.schema.FieldListDescription() {
    val fileTypeField = com.jetbrains.fus.reporting.schema.EventFields.String("file_type", "Media type of the focused file")
  }
}

/** The window manager of the window where the action runs: the shell's one. */
val noria.model.ActionContext.windowManager: noria.windowManagement.api.WindowManager get() = noria.windowManagement.api.WindowManager.current

/** Lets the user bind a shortcut to the action [id] (the shell binds none). */
fun ContributionScope.registerKeyBoundableAction(id: ActionId) {
  contribute("keyBoundableAction", id.id, id)
}

/** The shortcuts of the registered action [actionId] (as the host's registry of actions knows them). */
fun getActionShortcuts(actionId: ActionId): List<noria.model.CommonTrigger> =
  fleet.kernel.plugins.ContributionScope.registered<Action>("action").filter { it.id == actionId }
    .flatMap { it.present(noria.model.ActionContext(emptyMap())).second }

/** The window where the action was invoked. */
@JvmName("windowEntityOf")
fun getWindowEntity(actionContext: noria.model.ActionContext): fleet.frontend.layout.Window = actionContext.windowEntity
