package fleet.frontend.code.formatter.api

import andel.operation.CapturedTextRange
import fleet.common.document.EditorEntity

/**
 * Explicit runs come from an editor and may name the range to reformat; implicit runs (on save)
 * have no editor and reformat the whole document.
 */
sealed class ReformatMode {
  data class Explicit(val editorEntity: EditorEntity, val range: CapturedTextRange?) : ReformatMode()
  data object Implicit : ReformatMode()
}
