/* Stand-in for the host's syntax trees (fleet.ast): a node covers a range of the text. */
package fleet.ast

import andel.text.TextRange

interface SyntaxNode {
  val range: TextRange
}

fun SyntaxNode.getTextRange(): TextRange = range

/** A syntax tree of a text (the language plugin's own tree type is the argument). */
typealias AST<T> = fleet.frontend.lang.AST

/** Makes the syntax tree of a text. */
interface Parser {
  fun parse(text: andel.text.Text): AST<*>
}
