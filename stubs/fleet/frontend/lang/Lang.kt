/*
 * Stand-in for the host's language support (fleet.frontend.lang): parsed trees of a document and
 * the line-breaking and indenting rules that a language plugin hands in. The stand-in host parses
 * nothing itself, so a document has no trees unless a language plugin provides them.
 */
package fleet.frontend.lang

import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import fleet.ast.SyntaxNode
import fleet.common.document.DocumentEntity
import fleet.frontend.editor.editorconfig.EditorConfig

interface AST {
  fun root(): SyntaxNode
}

interface ASTContainer {
  suspend fun getActualAst(): AST
  fun getActualAstBlocking(): AST
  fun edit(oldText: Text, newText: Text, operation: Operation): ASTContainer
}

/** Parsers that language plugins register, by file extension. */
object Parsers {
  val byExtension: MutableMap<String, (DocumentEntity) -> ASTContainer> = mutableMapOf()
}

val DocumentEntity.asts: List<ASTContainer>?
  get() = Parsers.byExtension[file.path.substringAfterLast('.')]?.let { listOf(it(this)) }

data class TextReplacement(val start: Long, val end: Long, val text: String)

interface LineBreakerAndSpacer {
  fun createLineBreakingAndSpacingOps(editorConfig: EditorConfig, text: Text, root: SyntaxNode, range: TextRange): List<TextReplacement>
}

interface RangeIndenter {
  /** The indent that line [line] of [text] should have. */
  fun indentOf(text: Text, line: Int, ast: AST, editorConfig: EditorConfig): String
}
