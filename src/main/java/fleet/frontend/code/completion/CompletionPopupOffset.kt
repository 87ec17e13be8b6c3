package fleet.frontend.code.completion

import andel.editor.Editor
import androidx.compose.ui.unit.DpOffset
import fleet.frontend.code.completion.ui.completionListIndent
import fleet.util.openmap.BoundedOpenMap
import noria.ClosureContext

object CompletionPopupOffset : (ClosureContext, DpOffset, BoundedOpenMap<Editor, Any?>) -> DpOffset {
  // Shifts the popup left by the list indent; the vertical position is kept
  override fun invoke(context: ClosureContext, offset: DpOffset, map: BoundedOpenMap<Editor, Any?>): DpOffset =
    offset.copy(
      x = offset.x - completionListIndent
    )
}
