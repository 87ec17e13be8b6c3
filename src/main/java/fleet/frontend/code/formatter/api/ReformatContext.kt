package fleet.frontend.code.formatter.api

import andel.operation.CapturedTextRange
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.EditorEntity
import fleet.frontend.editor.EditorCancellableSaga

/**
 * A reformat run before the formatter is called (the ranges to reformat) and after it (the
 * operation to apply); both carry the carets whose indent is restored and the editor's saga.
 */
sealed class ReformatContext {
  class PreCall internal constructor(
    val mode: ReformatMode,
    internal val savedCarets: List<SavedCaret>,
    val rangesToReformat: List<CapturedTextRange>,
    val cancellableSaga: EditorCancellableSaga?,
  ) : ReformatContext() {
    fun withResult(operation: VersionedOperation?): WithResult =
      WithResult(savedCarets, cancellableSaga, operation, mode.editorIfExists)
  }

  class WithResult internal constructor(
    internal val savedCarets: List<SavedCaret>,
    val cancellableSaga: EditorCancellableSaga?,
    val operation: VersionedOperation?,
    val editor: EditorEntity?,
  ) : ReformatContext()
}
