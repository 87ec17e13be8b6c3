/*
 * A completion location is either a particular captured offset or the UseCaret case.
 */
package fleet.frontend.code.completion

import andel.operation.CapturedOffset

sealed class CompletionOffset {
  data class ParticularOffset(val capturedOffset: CapturedOffset) : CompletionOffset()

  data object UseCaret : CompletionOffset()
}
