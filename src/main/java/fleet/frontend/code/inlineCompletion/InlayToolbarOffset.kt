package fleet.frontend.code.inlineCompletion

import andel.editor.Editor

import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import fleet.util.openmap.BoundedOpenMap

import noria.ClosureContext

/**
 * Shifts the toolbar popup anchor 2dp to the right and 2dp up.
 */
internal object InlayToolbarOffset : (ClosureContext, DpOffset, BoundedOpenMap<Editor, Any>) -> DpOffset {
  override fun invoke(context: ClosureContext, point: DpOffset, editorData: BoundedOpenMap<Editor, Any>): DpOffset = DpOffset(
    x = point.x + 2.dp,
    y = point.y - 2.dp,
  )
}
