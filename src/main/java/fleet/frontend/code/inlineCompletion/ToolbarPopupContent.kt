package fleet.frontend.code.inlineCompletion

import androidx.compose.runtime.Composable

import noria.NoriaContext

private object ToolbarPopupContent : @Composable (NoriaContext, InlineCompletionToolbarEntity) -> Unit {
  @Composable override fun invoke(context: NoriaContext, toolbar: InlineCompletionToolbarEntity) {
    context.toolbarPopupContent()
  }
}

// The row of the toolbar: accept all, a word or a line of the ghost text, and the menu.
internal val ToolbarPopupRowContent: @Composable NoriaContext.() -> Unit = {
  ActionLabelButton(
    "Accept All",
    SpeculativeTextActionIds.CompleteStatement.id,
  )
  SegmentSeparator()
  ActionLabelButton(
    "Word",
    SpeculativeTextActionIds.CompleteWord.id,
  )
  SegmentSeparator()
  ActionLabelButton(
    "Line",
    SpeculativeTextActionIds.CompleteLine.id,
  )
  SegmentSeparator()
  ContextActionMenu()
}
