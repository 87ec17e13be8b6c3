/*
 * Stand-in for other plugins that the shell plays (see README.md): a formatter plugin that formats a
 * file through a command, a language plugin's boring formatter (lines indented by the brackets open
 * before them), a plugin that serves the snippets of a JSON file, a plugin that completes its own
 * words, and the host's check of the completion services that a document has.
 */
package fleet.shell

import andel.text.Text
import andel.text.TextRange
import fleet.api.workspace.document.VersionedOperation
import fleet.backend.codeOf
import fleet.backend.depthChange
import fleet.backend.textDiff
import fleet.common.code.formatter.Formatter
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.common.document.SourcePosition
import fleet.common.document.timestamp
import fleet.common.topology.Service
import fleet.frontend.code.completion.CompletionServicesChecker
import fleet.frontend.code.completion.LocalCompletionContributor
import fleet.frontend.code.snippets.ExternalSnippetsProvider
import fleet.frontend.code.snippets.prefixMatches
import fleet.frontend.code.snippets.readSnippetsFromJson
import fleet.frontend.editor.editorconfig.EditorConfig
import fleet.frontend.editor.editorconfig.EditorConfigs
import fleet.frontend.editor.editorconfig.TypingSettings
import fleet.frontend.lang.AST
import fleet.frontend.lang.LineBreakerAndSpacer
import fleet.frontend.lang.RangeIndenter
import fleet.frontend.lang.TextReplacement
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.completion.LocalCompletionResponse
import fleet.protocol.code.formatter.FormattingResult
import fleet.util.UID
import kotlinx.coroutines.flow.asFlow
import java.io.File

/** Formats a file by passing its text through a shell command (`tr a-z A-Z`, `sort`), as a plugin that wraps a tool would. */
class CommandFormatter(private val command: String) : Formatter {
  override suspend fun formatDocument(document: DocumentEntity): FormattingResult {
    val text = document.text.toString()
    val process = ProcessBuilder("sh", "-c", command).start()
    process.outputStream.use { it.write(text.toByteArray()) }
    val formatted = process.inputStream.readBytes().decodeToString()
    return if (process.waitFor() != 0) FormattingResult.InvocationFailure(process.errorStream.readBytes().decodeToString().trim())
           else FormattingResult.Success(VersionedOperation(document.timestamp, textDiff(text, formatted)))
  }

  override suspend fun mayFormatDocument(document: DocumentEntity) = true
  override fun requiresSmartMode(document: DocumentEntity) = false
}

/** A language plugin's boring formatter: no line breaks of its own, and no spacing. */
object NoLineBreaks : LineBreakerAndSpacer {
  override fun createLineBreakingAndSpacingOps(editorConfig: EditorConfig, text: Text, root: fleet.ast.SyntaxNode, range: TextRange) = emptyList<TextReplacement>()
}

/** A language plugin's indenter: a line takes an indent for each bracket open before it that it does not close first. */
object BracketIndenter : RangeIndenter {
  override fun indentOf(text: Text, line: Int, ast: AST, editorConfig: EditorConfig): String {
    val lines = text.toString().split('\n')
    if (lines[line].isBlank()) return ""
    val depth = lines.take(line).sumOf(::depthChange) - codeOf(lines[line].trim()).takeWhile { it in "})]" }.length
    return TypingSettings.withDbSettings(EditorConfigs(editorConfig)).indentUnit.repeat(maxOf(0, depth))
  }
}

/** Serves the snippets of a JSON file, read at each ask, whose prefix ends the line before the caret. */
class JsonFileSnippetsProvider(private val file: File) : ExternalSnippetsProvider {
  private fun matching(line: String) = readSnippetsFromJson(file.readBytes()).filter { prefixMatches(line, it.prefix) }
  override fun isAvailable(editorEntity: EditorEntity, lineTextUpToCaret: String) = matching(lineTextUpToCaret).isNotEmpty()
  override suspend fun snippets(editorEntity: EditorEntity, lineTextUpToCaret: String) = matching(lineTextUpToCaret)
}

/** Completes the identifier before the caret with those of its words that start with it; leaves the place to others where none does. */
class WordsContributor(private val words: List<String>) : LocalCompletionContributor {
  override suspend fun collectCompletionItems(editorEntity: EditorEntity, localOffsetAnchor: LocalAnchor, autoPopup: Boolean): LocalCompletionResponse? {
    val offset = localOffsetAnchor.offset
    val prefix = editorEntity.document.text.toString().take(offset.toInt()).takeLastWhile { it.isLetterOrDigit() || it == '_' }
    val items = words.filter { it.startsWith(prefix) }.mapIndexed { i, word -> CompletionItem.Basic(UID.random(), setOf(word), i, emptySet(), prefix.length) }
    return if (items.isEmpty()) null else LocalCompletionResponse(UID.random(), SourcePosition(editorEntity.document, offset), true, items.asFlow())
  }
}

/** The host's check that a document completes through at most [max] services: it tells which it saw, and fails where there are more. */
class ServicesCountChecker(private val max: Int, private val tell: (String) -> Unit) : CompletionServicesChecker {
  override fun assertAllFine(services: Set<Service<CompletionApi>>) {
    tell("completion services checked: ${services.joinToString { it.provider.name }.ifEmpty { "none" }}")
    check(services.size <= max) { "more than $max completion services" }
  }
}
