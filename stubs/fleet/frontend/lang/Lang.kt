/*
 * Stand-in for the host's language support (fleet.frontend.lang): parsed trees of a document and
 * the line-breaking and indenting rules that a language plugin hands in. The stand-in's tree of a
 * document is a single root node over the whole text.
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

private class RootOnly(private val text: Text) : ASTContainer, AST {
  override suspend fun getActualAst(): AST = this
  override fun getActualAstBlocking(): AST = this
  override fun edit(oldText: Text, newText: Text, operation: Operation): ASTContainer = RootOnly(newText)
  override fun root(): SyntaxNode = object : SyntaxNode {
    override val range = TextRange(0, text.charCount)
  }
}

val DocumentEntity.asts: List<ASTContainer>? get() = listOf(RootOnly(text))

data class TextReplacement(val start: Long, val end: Long, val text: String)

interface LineBreakerAndSpacer {
  fun createLineBreakingAndSpacingOps(editorConfig: EditorConfig, text: Text, root: SyntaxNode, range: TextRange): List<TextReplacement>
}

interface RangeIndenter {
  /** The indent that line [line] of [text] should have. */
  fun indentOf(text: Text, line: Int, ast: AST, editorConfig: EditorConfig): String
}

/** How indenting treats the line: ADJUST_EXISTING_LINE re-indents a line that has its text already. */
enum class IndentingMode { ADJUST_EXISTING_LINE }

/** What an indenter reads: the text, its file, the typing settings and the language's node aspects. */
class IndentingContext private constructor(
  val text: Text,
  val fileAddress: fleet.api.FileAddress?,
  val typingSettings: fleet.frontend.editor.editorconfig.TypingSettings,
  val nodeAspectProvider: fleet.frontend.lang.aspects.NodeAspectProvider?,
) {
  companion object {
    fun from(text: Text, fileAddress: fleet.api.FileAddress?, typingSettings: fleet.frontend.editor.editorconfig.TypingSettings,
             nodeAspectProvider: fleet.frontend.lang.aspects.NodeAspectProvider?): IndentingContext =
      IndentingContext(text, fileAddress, typingSettings, nodeAspectProvider)
  }
}

@JvmName("astsOf")
fun DocumentEntity.getAsts(): List<ASTContainer>? = asts

/** The tree of the document's language at [offset]: the stand-in has one tree for the whole text. */
fun DocumentEntity.astAtOffset(offset: Long): ASTContainer? = asts?.firstOrNull()
