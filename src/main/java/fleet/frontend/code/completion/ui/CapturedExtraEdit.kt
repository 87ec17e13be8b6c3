/*
 * Pairs a captured document range with the text replacing it.
 */
package fleet.frontend.code.completion.ui

import andel.operation.CapturedTextRange

data class CapturedExtraEdit(val capturedRange: CapturedTextRange, val newText: String)
