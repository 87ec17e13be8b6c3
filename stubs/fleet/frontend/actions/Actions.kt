/* Stand-in for the host's action registration (fleet.frontend.actions) and its common data keys. */
package fleet.frontend.actions

import fleet.common.document.EditorEntity
import fleet.kernel.plugins.ContributionScope
import noria.model.Action
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.DataKey

object FleetDataKeys {
  val editorEntity: DataKey<EditorEntity> = EditorEntity.TYPE
  val lastEditorEntity: DataKey<EditorEntity> = EditorEntity.TYPE
  /** The ghost text (speculative edits) that the focused editor shows, if any. */
  val speculativeEdits: DataKey<Any> = DataKey("speculativeEdits")
}

/** The editor that last had the focus. */
fun noria.model.ActionContext.getLastEditorEntity(): EditorEntity? = this[FleetDataKeys.lastEditorEntity]

/** Names the actions whose use is reported to the usage statistics. */
fun ContributionScope.reportedActions(actionIds: () -> Iterable<*>) {
  contribute("reportedActions", "", actionIds)
}

class ActionRegistrar(private val scope: ContributionScope) {
  fun action(id: ActionId, name: String, body: ActionBuilder.() -> Unit) {
    scope.contribute("action", id.id, Action(id, name, body))
  }
}

fun ContributionScope.actions(body: ActionRegistrar.() -> Unit) {
  ActionRegistrar(this).body()
}
