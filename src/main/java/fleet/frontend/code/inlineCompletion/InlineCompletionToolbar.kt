/*
 * Shows a small toolbar popup above the caret for an inline completion and supplies the
 * composables that draw it. showInlineCompletionToolbar runs inside a database change and either
 * re-anchors the toolbar entity already tied to a completion or creates one.
 * registerInlayCompletionToolbar starts one worker per completion entity and one per toolbar
 * entity, then registers a renderer that turns each toolbar entity into a non-focusable popup. A
 * counter kept in local storage decides whether the toolbar is still being introduced, up to three
 * shows. The remaining composables build the row's pieces: action label buttons, thin separators
 * and a vertical-dots context menu.
 */
package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entity

import fleet.common.document.DocumentComponentEntity
import fleet.common.document.createAnchor
import fleet.compose.theme.getDefaultPopupModifier
import fleet.compose.theme.getDensity
import fleet.compose.theme.NeutralA50C
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.ButtonStyle
import fleet.compose.theme.components.Menu
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.Text
import fleet.compose.theme.components.ghostButtonStyle
import fleet.dock.api.LocalStorageScope
import fleet.dock.connectors.localStorage.getJsonOrNull
import fleet.dock.connectors.localStorage.putJson
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.getActionShortcuts
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.EditorRenderingSettingsKeys
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.closeAllPopupsExcept
import fleet.frontend.editor.components.toEditorPopup
import fleet.frontend.editor.multiCaret
import fleet.frontend.editorPopupRenderer
import fleet.frontend.icons.IconKeys
import fleet.frontend.settings.queryFrontendSettings
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.worker
import fleet.kernel.saga

import noria.NoriaContext
import noria.memo
import noria.model.ActionId
import noria.model.PopupDirection
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.performAction
import noria.ui.components.PopupPosition
import noria.ui.components.editor.CharacterMetrics
import noria.ui.components.editor.estimateWidth
import noria.ui.components.iconPopupButton

/**
 * Anchors the toolbar at the primary caret's offset and keeps one toolbar entity per completion.
 * If one already exists for this completion, only its anchor moves. Otherwise a new entity is
 * created carrying the completion, editor, document and anchor.
 */
fun ChangeScope.showInlineCompletionToolbar(completionEntity: InlineCompletionEntity): InlineCompletionToolbarEntity {
  val editorEntity = completionEntity.editor
  // Other popups of this editor are closed, but the predicate spares toolbar entities, so an
  // existing toolbar can still be found and reused below.
  closeAllPopupsExcept(editorEntity) { it is InlineCompletionToolbarEntity }
  val documentEntity = editorEntity.document
  val offset = editorEntity.multiCaret.primaryCaret.offset
  val anchor = createAnchor(documentEntity, offset)
  // Looks the toolbar up by its completion attribute; a null result means no toolbar exists yet
  // for this completion.
  val existingEntity = entity(InlineCompletionToolbarEntity.completionEntityAttr, completionEntity)
  return existingEntity?.apply { set(EditorPopupEntity.anchorAttr, anchor) }
         ?: new(InlineCompletionToolbarEntity) {
           it[InlineCompletionToolbarEntity.completionEntityAttr] = completionEntity
           it[EditorComponentEntity.editorAttr] = editorEntity
           it[DocumentComponentEntity.documentAttr] = documentEntity
           it[EditorPopupEntity.anchorAttr] = anchor
         }
}

/**
 * Limit on recorded shows; once the stored count reaches this value, shouldIntroduceToolbar
 * returns false.
 */
private const val toolbarTimesShownBeforeGivingUp = 3

/**
 * Missing state counts as zero shows, so a fresh store yields true. A stored count of 2 yields
 * true, and 3 yields false.
 */
internal fun shouldIntroduceToolbar(localStorage: LocalStorageScope) : Boolean {
  return (localStorage.getJsonOrNull(InlineCompletionToolbarShowState.key)?.showCount ?: 0) < toolbarTimesShownBeforeGivingUp
}
/**
 * Reads the state, adds amount and writes it back; missing state starts from 0. With amount 3 on
 * an empty store, the count jumps straight to the limit.
 */
internal fun incrementToolbarShowCount(localStorage: LocalStorageScope, amount: Int = 1) {
  val oldState = localStorage.getJsonOrNull(InlineCompletionToolbarShowState.key) ?: InlineCompletionToolbarShowState(0)
  localStorage.putJson(InlineCompletionToolbarShowState.key, oldState.copy(showCount = oldState.showCount + amount))
}

/**
 * Both workers are registered before the renderer, so the per-entity coroutines exist alongside
 * every popup the renderer produces.
 */
fun ContributionScope.registerInlayCompletionToolbar(pluginScope: PluginScope) {
  registerToolbarIntroductionWorker(this)
  registerToolbarObserverWorker(this, pluginScope)

  // The popup sits above the anchor and is non-focusable, so keystrokes keep reaching the editor.
  // It is shifted right by the estimated caret width.
  editorPopupRenderer(InlineCompletionToolbarEntity) { entity ->
    entity.toEditorPopup(
      pluginScope,
      focusPolicy = PopupFocusPolicy.NonFocusable,
      popupPlace = PopupPlace.Top,
      showOnTop = true,
      shouldShowPopup = true,
      window = { _, _ ->
        toolbarPopupContent()
      },
      horizontalOffset = {
        estimateDefaultCaretWidth()
      }
    )
  }
}

/**
 * Runs introduceToolbarWorker once for each InlineCompletionEntity as it appears.
 */
private fun registerToolbarIntroductionWorker(
  scope: ContributionScope,
) {
  worker(scope, "Inline Completion Toolbar Introduction") {
    InlineCompletionEntity.launchOnEachEntity {
      introduceToolbarWorker(it)
    }
  }
}

/**
 * Runs toolbarObserverWorker once for each toolbar entity, passing along the plugin scope.
 */
private fun registerToolbarObserverWorker(
  scope: ContributionScope,
  pluginScope: PluginScope,
) {
  worker(scope, "Inline Completion Toolbar Observer") {
    InlineCompletionToolbarEntity.launchOnEachEntity {
      toolbarObserverWorker(it, pluginScope)
    }
  }
}

/**
 * IntrinsicSize.Max fixes the row's height to its tallest child, which gives SegmentSeparator's
 * fillMaxHeight a bounded height to fill.
 */
@Composable
internal fun NoriaContext.toolbarPopupContent() {
  val defaultPopupModifier = getDefaultPopupModifier()
  Row(
    modifier = defaultPopupModifier
      .height(IntrinsicSize.Max)
      .padding(1.dp),
  ) {
    ToolbarPopupRowContent()
  }
}

/**
 * Ghost button style with its decoration height pinned to 28dp, shared by the label buttons and
 * the menu button so they line up.
 */
@Composable
private fun NoriaContext.actionLabelButtonStyle(): ButtonStyle {
  val base = ghostButtonStyle()
  
  return base.copy(
    decorations = base.decorations.copy(height = 28.dp)
  )
}

@Composable
internal fun NoriaContext.ActionLabelButton(text: String, actionId: ActionId) {
  val hotkey = getActionShortcuts(actionId).firstOrNull()
  val style = actionLabelButtonStyle()
  
  Button(
    onClick = {
      performAction(actionContext, actionId)
    },
    style = style,
    content = {
      Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
      ) {
        Text(text = text)
      }
    }
  )
}

@Composable
internal fun NoriaContext.SegmentSeparator() {
  Row(
    modifier = Modifier.padding(horizontal = 1.dp, vertical = 5.dp),
  ) {
    Spacer(
      modifier = Modifier
        .width(1.dp)
        .fillMaxHeight()
        .background(Color.NeutralA50C)
    )
  }
}

@Composable
internal fun NoriaContext.ContextActionMenu() {
  val style = actionLabelButtonStyle()
  val pluginScope = getCurrent(LocalPluginScope)
  iconPopupButton(
    icon = IconKeys.moreVertical, 
    style = style.copy(
      decorations = style.decorations.copy(contentPadding = PaddingValues(
        start = 6.dp,
        top = style.decorations.contentPadding.calculateTopPadding(),
        end = 6.dp,
        bottom = style.decorations.contentPadding.calculateBottomPadding()
      ))
    ),
    placement = PopupPosition(place = PopupPlace.Bottom, offset = DpOffset(0.dp, 3.dp), direction = PopupDirection.LeftToRight),
    menu = {
      Menu(createMenuItems(pluginScope))
    }
  )
}

/**
 * The highlighting label is read when the list is built, so it reflects the setting at that
 * moment. Edit Shortcuts runs its navigation as a saga in the plugin scope.
 */
private fun createMenuItems(pluginScope: PluginScope) = 
  listOf(
    MenuItem.Action(
      label = "Disable AI Code Completion",
      action = { actionContext -> inlineCompletionToolbarDisableAiAction(actionContext) }
    ),
    MenuItem.Action(
      label = if (CompletionHighlightingSettings.isHighlightingEnabled()) "Disable Syntax Highlighting" else "Enable Syntax Highlighting",
      action = { actionContext -> inlineCompletionToolbarHighlightingAction(actionContext) }
    ),
    MenuItem.Action(
      label = "Edit Shortcuts...",
      action = { actionContext ->
        pluginScope.saga { navigateToInlineCompletionShortcuts(actionContext) }
      }
    )
  )

@Composable
private fun NoriaContext.estimateDefaultCaretWidth(): Float {
  val metrics = memo { CharacterMetrics.defaultForPreviewsOnly() }
  val renderer = queryFrontendSettings(
    EditorRenderingSettingsKeys.caretShape
  ).caretRenderer
  val density = getDensity()
  return renderer.estimateWidth(density, metrics)
}
