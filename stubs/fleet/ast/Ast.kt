/* Stand-in for the host's syntax trees (fleet.ast): a node covers a range of the text. */
package fleet.ast

import andel.text.TextRange

interface SyntaxNode {
  val range: TextRange
  val parent: SyntaxNode? get() = null
  val children: List<SyntaxNode> get() = emptyList()
}

fun SyntaxNode.getTextRange(): TextRange = range
