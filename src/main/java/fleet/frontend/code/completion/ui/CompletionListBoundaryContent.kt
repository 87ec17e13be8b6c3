/*
 * Draws the completion popup body as a clipped, shadowed column. While items are still being sent
 * and none have arrived, the column holds only a focus placeholder; otherwise it shows the item
 * list beside its documentation, scoped by the text typed since the completion range start. An
 * optional smart-mode footer sits below. completionListBoundary wraps the composable in a lambda
 * so callers can pass the body as content.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp

import com.jetbrains.rhizomedb.entity

import fleet.common.smartMode.SmartModeState
import fleet.compose.foundation.placeholderFocusTarget
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.ui.largeShadow
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionDocumentationPopup
import fleet.frontend.code.completion.CompletionItemsState
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.PluginScope
import fleet.util.SortedSet

import noria.NoriaContext
import noria.StateCell
import noria.remember
import noria.scope
import noria.ui.components.ScrollBarVisibility
import noria.ui.components.list.ListState
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.listModel
import noria.ui.core.focusNode
import noria.ui.core.testData
import noria.ui.withModifier
import kotlinx.coroutines.launch

@Composable
internal fun NoriaContext.CompletionListBoundary(
  completionState: CompletionSessionEntity,
  subSession: CompletionSubSession,
  isCompletionListEmpty: Boolean,
  hasEverSelected: StateCell<Boolean>,
  completionItems: SortedSet<AdjustedCompletionItem>,
  listState: StateCell<ListState>,
  pluginScope: PluginScope,
  listCellHeight: Dp,
  isCompact: Boolean,
  isFooterVisible: Boolean,
  smartModeState: SmartModeState,
  footerHeight: Dp,
) {
  // The testData tags expose the session and the focus node to tests; the shadow, clip and surface
  // border all use CompletionListShape so their outlines match.
  Column(
    modifier = Modifier.testData(
      CompletionListViewKeys.state,
      completionState).testData(
      CompletionListViewKeys.focusRef,
      focusNode)
      .largeShadow(CompletionListShape)
      .clip(CompletionListShape)
      .surface(theme[ThemeKeys.popupBackground],
               Thickness.regular,
               theme[ThemeKeys.border],
               shape = CompletionListShape)
      .fillMaxWidth(),
    propagateMinConstraints = true,
  ) {
    // Remembered so the same requester survives recomposition; both the placeholder and the
    // documentation pane use it, so focus stays inside the popup whether or not the list is shown.
    val innerRetainingFocusRequester: FocusRequester = remember { FocusRequester() }

    // No list is built while the request is in Sending with nothing received; the placeholder only
    // redirects focus to the inner requester.
    if (subSession.completionItemsState == CompletionItemsState.Sending && isCompletionListEmpty) {
      Box(Modifier.placeholderFocusTarget {
        innerRetainingFocusRequester.requestFocus()
      })
    }
    else {
      // The prefix is the document text from the completion range start to the primary caret
      // offset, so a range starting at 10 with the caret at 13 gives three characters.
      val prefix = completionState.document.text.view().string(subSession.completionRangeMarker.range.start.toInt(), completionState.editor.multiCaret.primaryCaret.position.offset.toInt())
      // The list state is scoped by the typed prefix
      scope(prefix) {
        // Preselection is on when the sub-session asks for it or once any row has been selected;
        // hasEverSelected is set by the selection callback below and is not reset here.
        val options = ListViewOptions(
          false,
          isPreselect = subSession.preselect || hasEverSelected.read(),
          false,
          autoscroll = false,
          scrollBarVisibility = ScrollBarVisibility.SHOW_ON_HOVER,
          contentPadding = PaddingValues(vertical = CompletionListVerticalContentInset))
        // The callbacks record that a selection happened and launch insertion of the chosen item
        // in the plugin scope, so insertion runs outside composition.
        val completionListModel = listModel(
          completionItems.size,
          listState,
          options,
          { _, _ -> hasEverSelected.update { true } },
          { _, item -> pluginScope.launch { insertItem(completionState, item, pluginScope) } },
          CompletionListItemProvider(completionItems, completionState, subSession, listCellHeight))
        val documentation = entity(CompletionDocumentationPopup.CompletionSessionAttr, completionState)
        // Documentation
        withModifier(Modifier.weight(1f)) {
          CompletionListDocumentation(
            documentation, completionListModel, innerRetainingFocusRequester, isCompact, listCellHeight)
        }
      }
    }
    // Smart Mode status footer
    if (isFooterVisible) {
      SmartModeFooter(smartModeState, footerHeight)
    }
  }
}

/** The list's inside: its rows with the documentation beside them, and the smart-mode footer. */
internal fun completionListBoundary(
  completionState: CompletionSessionEntity,
  subSession: CompletionSubSession,
  isCompletionListEmpty: Boolean,
  hasEverSelected: StateCell<Boolean>,
  completionItems: SortedSet<AdjustedCompletionItem>,
  listState: StateCell<ListState>,
  pluginScope: PluginScope,
  itemCellHeight: Dp,
  isCompact: Boolean,
  footerVisible: Boolean,
  smartModeState: SmartModeState,
  footerHeight: Dp,
): @Composable NoriaContext.() -> Unit = {
  CompletionListBoundary(completionState, subSession, isCompletionListEmpty, hasEverSelected, completionItems, listState, pluginScope,
                         itemCellHeight, isCompact, footerVisible, smartModeState, footerHeight)
}
