/*
 * The actions that the completion list offers (insert, replace, show documentation), their ids as
 * the usage statistics report them, and the list's first width.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.ui.unit.Dp
import com.jetbrains.rhizomedb.exists
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.setShowDocumentation
import fleet.kernel.change
import kotlinx.coroutines.launch
import noria.model.ActionId
import noria.model.PresenterScope

enum class CompletionActionIds(val id: ActionId) {
  InsertSelected(ActionId("completion/insert-selected")),
  ReplaceWithSelected(ActionId("completion/replace-with-selected")),
  ShowDocumentation(ActionId("completion/show-documentation")),
}

/** The ids of the completion list's actions, for the usage statistics. */
object CompletionActionIdsReport : () -> Iterable<ActionId> {
  override fun invoke(): Iterable<ActionId> = CompletionActionIds.entries.map { it.id }
}

/** The width that the list proposes until the user resizes it. */
internal val proposedWidthInitial: Dp = CompletionListMinWidth

/** Shows or hides the documentation beside the list, and remembers the choice for the next sessions. */
internal fun showDocumentationDynamic(completionState: CompletionSessionEntity): PresenterScope.() -> Unit = {
  callback {
    coroutineScope.launch {
      val show = !completionState.showDocumentation
      setShowDocumentation(show)
      change {
        if (completionState.exists()) completionState[CompletionSessionEntity.ShowDocumentationAttr] = show
      }
    }
  }
}
