package fleet.frontend.code.inlineCompletion

import androidx.compose.foundation.layout.RowScope

private val ToolbarPopupContent: RowScope.() -> Unit = {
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
