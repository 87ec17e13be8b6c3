/*
 * Stand-in for the host's language support (fleet.frontend.lang): parsed trees of a document and
 * the line-breaking and indenting rules that a language plugin hands in. The stand-in's tree of a
 * document is a single root node over the whole text.
 */
package fleet.frontend.lang

import andel.operation.Operation
import andel.text.Text
import andel.text.TextRange
import com.jetbrains.rhizomedb.get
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

  companion object {
    /** The tree of [text] that [parser] makes, kept for the plugin's [scope]. */
    fun new(scope: fleet.kernel.plugins.PluginScope, text: Text, parser: fleet.ast.Parser): ASTContainer = RootOnly(text)
  }
}

/** The tree of a text: equal for equal texts. */
private data class RootOnly(private val text: Text) : ASTContainer, AST {
  override suspend fun getActualAst(): AST = this
  override fun getActualAstBlocking(): AST = this
  override fun edit(oldText: Text, newText: Text, operation: Operation): ASTContainer = RootOnly(newText)
  override fun root(): SyntaxNode = object : SyntaxNode {
    override val range = TextRange(0, text.charCount)
    override val children: List<SyntaxNode> = syntaxErrors(text.toString(), this)
  }
}

/** A place where the parser found the text wrong: the root's children. */
class SyntaxErrorNode(override val range: TextRange, val message: String, override val parent: SyntaxNode) : SyntaxNode

/** The brackets that close none or are never closed, outside strings and comments. */
private fun syntaxErrors(text: String, root: SyntaxNode): List<SyntaxNode> {
  val open = ArrayDeque<Int>()
  val errors = ArrayList<SyntaxErrorNode>()
  var i = 0
  while (i < text.length) {
    when {
      text.startsWith("//", i) -> i = text.indexOf('\n', i).let { if (it < 0) text.length else it }
      text.startsWith("/*", i) -> i = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
      text[i] == '"' -> { i++; while (i < text.length && text[i] != '"' && text[i] != '\n') i += if (text[i] == '\\') 2 else 1; i++ }
      else -> {
        when (val c = text[i]) {
          '(', '[', '{' -> open.addLast(i)
          ')', ']', '}' -> if (open.isNotEmpty() && text[open.last()] == "([{"[")]}".indexOf(c)]) open.removeLast()
                           else errors += SyntaxErrorNode(TextRange(i.toLong(), i + 1L), "Unexpected '$c'", root)
        }
        i++
      }
    }
  }
  open.forEach { errors += SyntaxErrorNode(TextRange(it.toLong(), it + 1L), "Unclosed '${text[it]}'", root) }
  return errors.sortedBy { it.range.start }
}

/** An error that the frontend finds in a syntax tree on its own, without the language backend. */
data class FrontendMarkupData(val startOffset: Long, val endOffset: Long, val errorMessage: String)

/** What the language plugins hand in: for each language, what finds frontend errors in a syntax node. */
object FrontendMarkupProviders {
  val byLanguage: MutableMap<String, List<(SyntaxNode) -> FrontendMarkupData?>> = java.util.concurrent.ConcurrentHashMap()

  fun register(languageId: String, provider: (SyntaxNode) -> FrontendMarkupData?) {
    byLanguage[languageId] = byLanguage[languageId].orEmpty() + provider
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

/** The parsed trees of the document. */
fun DocumentEntity.getSyntaxes(): List<ASTContainer>? = asts

/** The identifier at (or just before) the editor's caret in the text that [ast] covers, or null. */
fun fleet.common.document.EditorEntity.wordUnderCaret(ast: AST): String? {
  val text = document.text.toString()
  val range = ast.root().range
  val caret = this[fleet.common.document.EditorEntity.CaretsAttr].primaryCaret.offset.toInt()
  fun isWordChar(i: Int) = i >= range.start && i < range.end && i < text.length && (text[i].isLetterOrDigit() || text[i] == '_')
  var start = if (isWordChar(caret)) caret else if (isWordChar(caret - 1)) caret - 1 else return null
  var end = start + 1
  while (isWordChar(start - 1)) start--
  while (isWordChar(end)) end++
  return text.substring(start, end).takeIf { it[0].isLetter() || it[0] == '_' }
}

/** The markup of the usages of the identifier under an editor's caret. */
data class CursorMarkup(override val eid: com.jetbrains.rhizomedb.EID) : fleet.frontend.document.DocumentMarkupEntity, fleet.frontend.editor.EditorComponentEntity<andel.editor.DocumentComponent> {
  companion object : com.jetbrains.rhizomedb.EntityType<CursorMarkup>(
    CursorMarkup::class, ::CursorMarkup, fleet.frontend.document.DocumentMarkupEntity, fleet.frontend.editor.EditorComponentEntity,
  )
}

/** The cursor markup of [document], if any. */
fun findCursorMarkup(document: DocumentEntity): CursorMarkup? =
  com.jetbrains.rhizomedb.entities(fleet.common.document.DocumentComponentEntity.documentAttr, document).filterIsInstance<CursorMarkup>().firstOrNull()

@JvmName("findCursorMarkupOf")
fun DocumentEntity.findCursorMarkup(): CursorMarkup? = findCursorMarkup(this)

/** The parser of [language]'s text: the stand-in's tree, a root over the whole text, serves every language. */
fun getParser(language: fleet.api.workspace.document.LanguageId): fleet.ast.Parser = object : fleet.ast.Parser {
  override fun parse(text: Text): AST = RootOnly(text)
}

/** Styles the nodes of a tree with [highlighters], each giving the styles of a node. */
class ASTHighlighter(val highlighters: List<(SyntaxNode) -> List<noria.model.components.editor.TextAttributesKey>>)
@JvmName("astsOf")
fun DocumentEntity.getAsts(): List<ASTContainer>? = asts

/** The tree of the document's language at [offset]: the stand-in has one tree for the whole text. */
fun DocumentEntity.astAtOffset(offset: Long): ASTContainer? = asts?.firstOrNull()

/** A parsed tree of a document, kept as the document's component (the stand-in makes none: its trees come from [asts]). */
data class DocumentSyntaxEntity(override val eid: com.jetbrains.rhizomedb.EID) : fleet.common.document.DocumentComponentEntity {
  val ast: ASTContainer by AstAttr

  companion object : com.jetbrains.rhizomedb.EntityType<DocumentSyntaxEntity>(DocumentSyntaxEntity::class, ::DocumentSyntaxEntity, fleet.common.document.DocumentComponentEntity) {
    val AstAttr = requiredTransient<ASTContainer>("ast")
  }
}
