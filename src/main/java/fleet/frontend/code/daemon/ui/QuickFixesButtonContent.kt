/*
 * Draws the primary quick-fix button of a problem in the problems view, styled by severity. With
 * exactly one fix it is a plain button; with any other count it is a split button whose trailing
 * part opens the list of all fixes. Whether that popup is shown depends only on
 * altEnterEntityState: PopupShownStateGetter reads it, and setting the popup state toggles it.
 * Each click on the main part clears the state and then runs the primary-fix handler. A background
 * effect keyed on entity.applyPrimaryFix runs the same fix from a shortcut, and every RTenterScope
 * call must be matched by its RTexitScope.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.theme.ai.AiSplitButtonStyle
import fleet.compose.theme.components.Button
import fleet.compose.theme.components.DangerousSplitButtonStyle
import fleet.compose.theme.components.SecondarySplitButtonStyle
import fleet.compose.theme.components.SplitButton
import fleet.compose.theme.components.SplitButtonPopupButtonStyle
import fleet.compose.theme.components.WarningSplitButtonStyle
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.LocalNoriaContext
import noria.isReadOnly
import noria.state
import noria.impl.RTclosure
import noria.impl.RTenterScope
import noria.impl.RTexitScope
import noria.ui.components.PopupExclusivityGroupId
import noria.ui.components.closeablePopup

/**
 * altEnterEntityState is shared by the popup state, the dismiss callbacks and both click handlers,
 * and a null value means no fixes popup.
 */
internal class QuickFixesButtonContent(
  private val entity: ProblemsViewEntity,
  private val severity: ProblemSeverity,
  private val altEnterEntityState: MutableState<AltEnterEntity?>,
  private val allFixes: List<DaemonFix>,
  private val fixName: String,
  private val moreFixesPopupExclusivityGroupId: PopupExclusivityGroupId,
  private val pluginScope: PluginScope,
  private val editorEntity: EditorEntity,
  private val fix: DaemonFix,
  private val problem: ProblemData,
  private val applyingPrimaryFixShortcut: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
  @Composable override fun invoke(boxScope: BoxWithConstraintsScope) {
    val scope = LocalNoriaContext.current
    // The shortcut effect is started only in a writable context, with entity.applyPrimaryFix as
    // its key.
    if (!scope.isReadOnly) {
      RTenterScope(scope, 522)
      scope.LaunchedBackgroundEffect(entity.applyPrimaryFix) { applyPrimaryFixShortcut(entity, applyingPrimaryFixShortcut, pluginScope, editorEntity, fix, problem, altEnterEntityState) }
      RTexitScope(scope)
    }
    // This when is an expression over the enum, so it must cover every severity, and each branch
    // builds its style in its own scope.
    val defaultStyle = when (severity) {
      ProblemSeverity.Error -> {
        RTenterScope(scope, 523)
        val buttonStyle = scope.DangerousSplitButtonStyle()
        RTexitScope(scope)
        buttonStyle
      }
      ProblemSeverity.Warning -> {
        RTenterScope(scope, 524)
        val buttonStyle = scope.WarningSplitButtonStyle()
        RTexitScope(scope)
        buttonStyle
      }
      ProblemSeverity.WeakWarning -> {
        RTenterScope(scope, 525)
        val buttonStyle = scope.SecondarySplitButtonStyle()
        RTexitScope(scope)
        buttonStyle
      }
      ProblemSeverity.AI -> {
        RTenterScope(scope, 526)
        val buttonStyle = scope.AiSplitButtonStyle()
        RTexitScope(scope)
        buttonStyle
      }
    }
    // The theme's left and right padding are resolved for the current layout direction so they
    // stay correct in right-to-left layouts; the vertical padding is fixed at 2dp and the margin
    // at 20dp.
    val mainButtonStyle = defaultStyle.copy(
      decorations = defaultStyle.decorations.copy(
        horizontalMargin = 20.dp,
        contentPadding = PaddingValues(
          start = defaultStyle.decorations.contentPadding.calculateLeftPadding(scope.getCurrent(LocalLayoutDirection)),
          top = 2.dp,
          end = defaultStyle.decorations.contentPadding.calculateRightPadding(scope.getCurrent(LocalLayoutDirection)),
          bottom = 2.dp
        ),
      )
    )
    // Toggling the popup either drops the existing alt-enter entity or opens the quick fixes list.
    RTenterScope(scope, 527)
    // The written value is ignored, so any write acts as a toggle decided by whether the current
    // entity still exists.
    val popupShownState = scope.state(RTclosure(arrayOf<Any?>(altEnterEntityState), PopupShownStateGetter(altEnterEntityState))) { _ ->
      val altEnterEntity = altEnterEntityState.value
      if (altEnterEntity != null && altEnterEntity.exists()) {
        pluginScope.changeAsync(PopupShownStateCloseAction(altEnterEntityState))
      }
      else {
        // Opening runs as a saga of the editor, with no forced offset, this problem and all of its
        // fixes.
        pluginScope.saga(editorEntity) {
          showProblemQuickFixes(
            editor = editorEntity,
            forcedOffset = null,
            altEnterEntityState = altEnterEntityState,
            problem = problem,
            allFixes = allFixes
          )
        }
      }
    }
    RTexitScope(scope)
    // Zero fixes, like two or more, takes the split-button branch.
    when (allFixes.size) {
      1 -> {
        val modifier = Modifier.fixTooltip(fixName, boxScope.constraints.maxWidth)
        // The single-fix button still hosts the popup, using the same shown state and exclusivity
        // group; dismissing the popup clears the state, which makes the getter report it closed.
        val buttonContent = modifier.closeablePopup(
          popupState = popupShownState,
          exclusivityGroupId = moreFixesPopupExclusivityGroupId,
          onDismissRequest = RTclosure(arrayOf<Any?>(altEnterEntityState, moreFixesPopupExclusivityGroupId)) { _ ->
            altEnterEntityState.value = null
          }
        )
        RTenterScope(scope, 529)
        scope.Button(
          modifier = buttonContent,
          text = fixName,
          style = mainButtonStyle,
          onClick = RTclosure(arrayOf<Any?>(pluginScope, editorEntity, fix, problem, altEnterEntityState)) { handlerScope ->
            altEnterEntityState.value = null
            ButtonPrimaryFixHandler(pluginScope, editorEntity, fix, problem, altEnterEntityState)(handlerScope)
          }
        )
        RTexitScope(scope)
        Unit
      }
      else -> {
        val modifier = Modifier.fixTooltip(fixName, boxScope.constraints.maxWidth)
        RTenterScope(scope, 530)
        // The trailing part's style is derived from the main style and then given 20dp phase
        // padding and 2dp content padding on all sides.
        val popupButtonStyle = scope.SplitButtonPopupButtonStyle(mainButtonStyle)
        RTexitScope(scope)
        val trailingClickStyle = popupButtonStyle.copy(
          decorations = popupButtonStyle.decorations.copy(
            phaseHorizontalPadding = 20.dp,
            contentPadding = PaddingValues(all = 2.dp),
          )
        )
        val tooltip = Modifier.tooltip("All Fixes")
        RTenterScope(scope, 532)
        scope.SplitButton(
          title = fixName,
          style = mainButtonStyle,
          modifier = modifier,
          trailingClickStyle = trailingClickStyle,
          onPopupDismiss = RTclosure(arrayOf<Any?>(altEnterEntityState, moreFixesPopupExclusivityGroupId)) { _ ->
            altEnterEntityState.value = null
          },
          isPopupOpen = popupShownState,
          popupExclusivityGroupId = moreFixesPopupExclusivityGroupId,
          popupTooltip = tooltip,
          onMainClick = RTclosure(arrayOf<Any?>(pluginScope, editorEntity, fix, problem, altEnterEntityState)) { handlerScope ->
            altEnterEntityState.value = null
            SplitButtonPrimaryFixHandler(pluginScope, editorEntity, fix, problem, altEnterEntityState)(handlerScope)
          },
          popupContent = { SplitButtonPopupContent(altEnterEntityState, moreFixesPopupExclusivityGroupId.id)(this) }
        )
        RTexitScope(scope)
        // Both branches end in Unit, so the when yields Unit.
        Unit
      }
    }
  }
}
