/* Stand-in for the host's snippet protocol (fleet.protocol.code.snippets): a snippet that the backend placed in a document's text. */
package fleet.protocol.code.snippets

import andel.text.TextRange
import fleet.protocol.code.completion.VariableInformation

/** The ranges of the placed text that are placeholders, with the snippet's variables. */
data class PlacementSnippet(val segments: List<Segment>, val variables: List<VariableInformation>) {
  /** A placeholder's range: [index] is the placeholder it belongs to. */
  data class Segment(val index: Int, val range: TextRange)
}
