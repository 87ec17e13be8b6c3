package fleet.frontend.code.highlighting

import andel.operation.CapturedTextRange
import andel.text.Text

/**
 * `newText` corresponds to document's timestamp `documentTimestamp`.
 */
internal data class TextBodyChanged(
  val newText: Text,
  val documentTimestamp: Long,
  val affectedRanges: List<CapturedTextRange>
) : PlaceholderEvent()
