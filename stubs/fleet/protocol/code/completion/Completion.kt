/* Stand-in for the host's completion protocol (fleet.protocol.code.completion): a snippet's variables and the completion items that the plugin inserts. */
package fleet.protocol.code.completion

import kotlinx.serialization.Serializable

/** A variable of a snippet that the backend placed: the placeholder it stands in. */
@Serializable
data class VariableInformation(val placeholderIndex: Int)

sealed class CompletionItem {
  /** A snippet offered among the completion items: its TextMate body, and whether its lines take the caret line's indent. */
  class Snippet(val insertText: String, val indent: Boolean) : CompletionItem()
}
