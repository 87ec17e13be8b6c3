/*
 * Registers completion: the typing hook that opens the popup, the completion actions (basic,
 * smart, complete statement), the popup's renderer and settings; and its workers: the editors'
 * request queues, the sessions' restarts and the documentation beside the list.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.EditorEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.editor.actions.EditorTypingHookEntity
import fleet.frontend.editor.components.toEditorPopup
import fleet.frontend.editorPopupRenderer
import fleet.frontend.settings.settings
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.Presenter
import noria.model.PresenterScope
import noria.model.Requirement

/** The typing hooks run by priority: completion's comes after those that edit the typed text. */
private const val AUTO_POPUP_TYPING_HOOK_PRIORITY = 0

fun ContributionScope.completionExtensions(pluginScope: PluginScope) {
  new(EditorTypingHookEntity) {
    it[EditorTypingHookEntity.priorityAttr] = AUTO_POPUP_TYPING_HOOK_PRIORITY
    it[EditorTypingHookEntity.hookAttr] = AutoPopupCompletionTypingHook()
  }
  actions {
    action(ActionId("editor/completion"), "Code Completion") { CompletionActionBuilder(this) }
    action(ActionId("editor/smart-completion"), "Smart Code Completion") { SmartCompletionActionBuilder(this) }
  }
  actions(completeStatementAction(pluginScope))
  editorPopupRenderer(CompletionSessionEntity) { session ->
    // a restart may have deleted the session by the time it is drawn
    session.toEditorPopup(this, PopupFocusPolicy.NonFocusable, if (session.takeIfExists()?.showAbove == true) PopupPlace.Top else PopupPlace.Bottom) { completion ->
      if (completion.subSession?.showList == true) CompletionPopupContent(this, completion)
    }
  }
  settings { CompletionExtensionsSettings(this) }
}

fun ContributionScope.completionWorkers(pluginScope: PluginScope) {
  worker("completion requests") {
    launch { CompletionRequestQueueEntity.launchOnEachEntity { requestQueueWorker(it, pluginScope) } }
    launch { CompletionSessionEntity.launchOnEachEntity { sessionQueueWorker(it, pluginScope) } }
    launch { completionDocumentationProvider() }
  }
}

/** Basic completion on demand: the items that start with the prefix, the document's words where no service completes. */
internal object CompletionActionBuilder : (ActionBuilder) -> Presenter {
  override fun invoke(buildAction: ActionBuilder): Presenter {
    val editorEntity: Requirement<*> = buildAction.required(FleetDataKeys.editorEntity)
    buildAction.shortcut(CommonTrigger.Completion)
    return buildAction.dynamic(CompletionPresenterBuilder(editorEntity, smart = false))
  }
}

/** Performing the action asks for completion at the caret, the open completion closing first. */
internal class CompletionPresenterBuilder(private val editorEntity: Requirement<*>, private val smart: Boolean) : (PresenterScope) -> Unit {
  override fun invoke(presenter: PresenterScope) {
    val editor = presenter.getValue(editorEntity) as EditorEntity
    presenter.callback {
      coroutineScope.launch {
        scheduleCompletion(editor, smart, cleanupTrigger = true, chainedCompletion = false, position = CompletionOffset.UseCaret)
      }
    }
  }
}

@Suppress("FunctionName")
internal fun SmartCompletionPresenterBuilder(editorEntity: Requirement<*>): (PresenterScope) -> Unit =
  CompletionPresenterBuilder(editorEntity, smart = true)
