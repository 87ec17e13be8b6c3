/*
 * Draws the body of the completion popup: the list of completion items, with a documentation popup
 * beside it. invoke wraps listView in withPopup, which places the documentation on the right,
 * running top to bottom with a 4 dp gap and a non-focusable policy. The list gets the given focus
 * requester and a test tag that holds its model. Outside compact mode it also gets a minimum
 * height worked out from the cell height. CompletionListDocumentation builds one instance and
 * calls it straight away on its receiver.
 */
package fleet.frontend.code.completion.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionDocumentationPopup
import fleet.frontend.code.daemon.ui.documentationView
import noria.NoriaContext
import noria.model.PopupDirection
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.ui.components.PopupPosition
import noria.ui.components.list.ListModel
import noria.ui.components.list.listView
import noria.ui.components.withPopup
import noria.ui.core.testData

/**
 * All five values are fixed at construction, so showing other documentation or switching mode
 * needs a new instance.
 */
internal class CompletionPopupContent(
  private val documentation: CompletionDocumentationPopup?,
  private val listModel: ListModel<AdjustedCompletionItem>,
  private val innerRetainingFocusRequester: FocusRequester,
  private val isCompact: Boolean,
  private val listCellHeight: Dp,
) : @Composable (NoriaContext) -> Unit {

  /**
   * Visibility is tied to documentation being non-null, which is the same condition the !! in the
   * popup content depends on.
   */
  @Composable override fun invoke(modifierScope: NoriaContext): Unit =
    modifierScope.withPopup(popup = {
                              documentationView(documentation!!, false)
                            },
                            visible = documentation != null,
                            position = PopupPosition(
                              place = PopupPlace.Right,
                              direction = PopupDirection.TopToBottom,
                              offset = DpOffset(4.dp, 0.dp)
                            ),
                            false,
                            popupFocusPolicy = PopupFocusPolicy.NonFocusable) {
      // scrollToSelection keeps the selected row in view. In compact mode no minimum height is
      // set, so the list's height is left to its content and its parent.
      listView(model = listModel,
               modifier = Modifier.testData(key = CompletionListViewKeys.model,
                                            value = listModel)
                 .focusRequester(innerRetainingFocusRequester)
                 .let { modifier ->
                   if (isCompact) modifier
                   else {
                     // outside compact mode the list keeps at least its default height
                     modifier.heightIn(min = completionListDefaultHeight(listCellHeight))
                   }
                 },
               scrollToSelection = true,
      )
    }
}

/** The list, with the documentation of its selected item beside it where there is one. */
@Composable
internal fun NoriaContext.CompletionListDocumentation(
  documentation: CompletionDocumentationPopup?,
  listModel: ListModel<AdjustedCompletionItem>,
  innerRetainingFocusRequester: FocusRequester,
  isCompact: Boolean,
  listCellHeight: Dp,
) = CompletionPopupContent(documentation, listModel, innerRetainingFocusRequester, isCompact, listCellHeight)(this)
