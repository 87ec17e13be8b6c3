/*
 * Defines the handler for the quick-fixes shortcut. When the editor's document is writable, it
 * registers a callback that launches a coroutine. If no postline popup is open and the doc entity
 * found for the editor has more than one fix, the callback applies altEnterChange to that entity.
 * Otherwise it needs at least one document daemon and passes the data-key values to
 * showQuickFixes.
 */
package fleet.frontend.code.daemon.ui

import andel.operation.CapturedOffset
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.takeIfExists
import fleet.common.document.DocumentComponentEntity
import fleet.frontend.FeatureFlags
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.kernel.change
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.launch
import noria.model.CommonDataKeys
import noria.model.CommonTrigger
import noria.model.ActionBuilder
import noria.model.components.editor.EditorDataKeys
import noria.ui.core.Initiator

val altEnterActionBody: ActionBuilder.() -> Unit = {
  val editorEntityKey = required(FleetDataKeys.editorEntity)
  val targetOffset = optional(EditorDataKeys.targetOffset)
  val originPoint = optional(EditorDataKeys.originPoint)
  val postlinePopup = optional(EditorDataKeys.postlinePopup)
  val testOptimizationFixName = optional(AltEnterPopupEntity.TestingOptimisationFixName)
  val origin = optional(CommonDataKeys.initiator)
  val showFeedback = optional(EditorDataKeys.showFeedbackOnEmptyContextActions)
  shortcut(CommonTrigger.QuickFixes)
  nameAliases("Show context actions", "Show intentions")
  dynamic {
    val editor = editorEntityKey.value
    // Read-only documents get no callback, so the action does nothing for them.
    if (!editor.document.writable) {
      return@dynamic
    }
    callback {
      coroutineScope.launch {
        val popupShown = postlinePopup.value != null
        if (!popupShown) {
          val doc = entities(EditorComponentEntity.editorAttr, editor).filterIsInstance<BaseDocEntity>()
            .singleOrNullOrThrow()?.takeIfExists()
          // With one fix or none, the doc entity is skipped and the daemon path below runs
          // instead.
          if (doc != null && doc.fixesCount > 1) {
            change { altEnterChange(doc) }
            return@launch
          }
        }

        val daemon = entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>()
        // Without a daemon nothing is shown, not even the empty-actions notification.
        if (daemon.isEmpty()) return@launch

        val forcedOffset: CapturedOffset? = targetOffset.value
        val forcedOrigin: DpOffset? = originPoint.value
        val mode = testOptimizationFixName.value?.let(AltEnterEntity.Mode::Test) ?: AltEnterEntity.Mode.Production
        // Any initiator other than a mouse event, including null, counts as imperative, and this
        // flag reaches showQuickFixes as modal.
        val isImperative = origin.value != Initiator.MouseEvent
        // Feedback is still shown when showFeedback is null or false, provided the feature flag is
        // set.
        val showFeedbackOnEmptyContextActions = showFeedback.value == true || FeatureFlags.alwaysShowFeedbackOnEmptyContextActions
        showQuickFixes(isImperative, showFeedbackOnEmptyContextActions, editor, forcedOffset, forcedOrigin, popupShown, mode)
      }
    }
  }
}
