/* Stand-in for the host's syntax trees (fleet.ast): a node covers a range of the text. */
package fleet.ast

import andel.text.TextRange

interface SyntaxNode {
  val range: TextRange
}

fun SyntaxNode.getTextRange(): TextRange = range
