/* Stand-in for the host's parameter-info protocol (fleet.protocol.code.parameterInfo): what the language backend answers. */
package fleet.protocol.code.parameterInfo

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.common.topology.ServiceKey
import kotlinx.serialization.Serializable

/**
 * One signature: its [text], the [highlightingRange] of the current parameter in it, whether it
 * is the signature that the call matches best, and whether the call can still fit it.
 */
@Serializable
data class ParameterInfoResult(
  val text: String,
  val highlightingRange: TextRange = TextRange(0, 0),
  val isHighlighted: Boolean = false,
  val isApplicable: Boolean = true,
) {
  /** The signature in parentheses with the current parameter in brackets, as the shell prints it. */
  override fun toString(): String {
    val marked = if (highlightingRange.isEmpty()) text
      else text.substring(0, highlightingRange.start.toInt()) + "[" + text.substring(highlightingRange.start.toInt(), highlightingRange.end.toInt()) + "]" + text.substring(highlightingRange.end.toInt())
    return "($marked)" + (if (isHighlighted) " highlighted" else "") + (if (isApplicable) "" else " not applicable")
  }
}

interface ParameterInfoApi {
  /**
   * The signatures of the function whose call is open at [anchorOffset] of [file], with the
   * parameter at [caretOffset] marked; empty where there is no such call or the caret is outside it.
   */
  suspend fun parameterInfo(file: FileDescriptor, caretOffset: Long, anchorOffset: Long): List<ParameterInfoResult>

  companion object : ServiceKey<ParameterInfoApi>
}
