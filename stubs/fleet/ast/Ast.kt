/* Stand-in for the host's syntax trees (fleet.ast): a node covers a range of the text. */
package fleet.ast

import andel.text.TextRange
import fleet.frontend.lang.asts

interface SyntaxNode {
  val range: TextRange
  val parent: SyntaxNode? get() = null
  val children: List<SyntaxNode> get() = emptyList()
}

fun SyntaxNode.getTextRange(): TextRange = range

/** A syntax tree of a text (the language plugin's own tree type is the argument). */
typealias AST<T> = fleet.frontend.lang.AST

/** Makes the syntax tree of a text. */
interface Parser {
  fun parse(text: andel.text.Text): AST<*>
}

/** The syntax trees of the document being edited. */
val andel.editor.MutableDocument.syntaxDocumentComponents: List<fleet.frontend.lang.ASTContainer>
  get() = entity.asts ?: emptyList()

/** The up-to-date tree that covers [offset] of the edited document. */
fun andel.editor.MutableEditor.getActualAstAtOffset(offset: Long): fleet.frontend.lang.AST? =
  document.syntaxDocumentComponents.map { it.getActualAstBlocking() }.firstOrNull { offset in it.root().range.start..it.root().range.end }
