package fleet.frontend.code.completion.ui

import andel.operation.CapturedTextRange

internal data class CapturedExtraEdit(val capturedRange: CapturedTextRange, val newText: String)
