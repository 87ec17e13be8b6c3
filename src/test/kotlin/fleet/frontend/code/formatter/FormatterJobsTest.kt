package fleet.frontend.code.formatter

import andel.operation.CapturedTextRange
import andel.text.Text
import andel.text.TextRange
import andel.text.replaceOperation
import fleet.api.workspace.document.LanguageId
import fleet.api.workspace.document.VersionedOperation
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.timestamp
import fleet.frontend.code.formatter.api.disableIndentationSettingsSync
import fleet.frontend.code.formatter.api.forceEnableIndentationSettingsSync
import fleet.frontend.code.formatter.api.registerBoringFormatter
import fleet.frontend.code.formatter.api.registerThirdPartyFormatter
import fleet.frontend.code.formatter.api.requestReformat
import fleet.frontend.code.shellOn
import fleet.frontend.editor.editorconfig.EditorConfig
import fleet.frontend.lang.AST
import fleet.frontend.lang.LineBreakerAndSpacer
import fleet.frontend.lang.RangeIndenter
import fleet.protocol.code.formatter.FormattingResult
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FormatterJobsTest {
  private val code = "fun main() {\nval a = 1   \nval b = 2\n}\n"

  @Test
  fun `optimize imports sorts, deduplicates and drops unused imports`() {
    val shell = shellOn("import b.Beta\nimport a.Alpha\nimport b.Beta\nimport c.Unused\n\nval x = Alpha(Beta())\n")
    shell.run("key OptimizeImports")
    assertEquals("|import a.Alpha\nimport b.Beta\n\nval x = Alpha(Beta())\n\n", shell.run("text"))
  }

  @Test
  fun `save reformats only while format on save is on`() {
    val shell = shellOn(code)
    shell.run("save")
    assertEquals("|$code\n", shell.run("text"))
    shell.run("set editor.formatOnSave true")
    shell.run("save")
    assertEquals("|fun main() {\n    val a = 1\n    val b = 2\n}\n\n", shell.run("text"))
  }

  @Test
  fun `a range put on the editor's queue is reformatted`() {
    val shell = shellOn(code)
    shell.run("wait")
    runBlocking { requestReformat(EditorEntity.all().single(), TextRange(13, 14)) }
    shell.run("wait")
    assertEquals("|fun main() {\n    val a = 1\nval b = 2\n}\n\n", shell.run("text"))
  }

  @Test
  fun `the backend formats with the synced indent settings until the sync is disabled`() {
    val shell = shellOn(code)
    shell.run("set editor.tabSize 2")
    shell.run("wait")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n  val a = 1\n"))
    runBlocking { disableIndentationSettingsSync() }
    shell.run("set editor.tabSize 8")
    shell.run("wait")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n  val a = 1\n"))
    runBlocking { forceEnableIndentationSettingsSync() }
    shell.run("wait")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n        val a = 1\n"))
    assertFailsWith<IllegalArgumentException> { runBlocking { disableIndentationSettingsSync() } }
  }

  /** Upper-cases the document: a formatter that another plugin registers. */
  private object ShoutingFormatter : RangeFormatter() {
    override suspend fun formatRanges(document: DocumentEntity, ranges: List<CapturedTextRange>): FormattingResult {
      val text = document.text.toString()
      return FormattingResult.Success(VersionedOperation(document.timestamp, text.let { Text(it).view().replaceOperation(0, it.length, it.uppercase()) }))
    }
    override suspend fun mayFormatDocument(document: DocumentEntity) = true
    override fun requiresSmartMode(document: DocumentEntity) = false
  }

  @Test
  fun `the formatter setting picks a third-party formatter and an unknown one is notified`() {
    val shell = shellOn("val a = 1\n")
    shell.otherPlugins.registerThirdPartyFormatter("shouting", ShoutingFormatter)
    shell.otherPlugins.registerThirdPartyFormatter("other", ShoutingFormatter)
    shell.run("set formatter \"shouting\"")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").startsWith("VAL A = 1\n"))
    shell.run("set formatter \"missing\"")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("show").contains("notification [Formatting] Reformat: Could not find formatter `missing`"))
  }

  @Test
  fun `a boring formatter formats its language without smart mode, and the host formatter other files`() {
    val shell = shellOn(code)
    val indenter = object : RangeIndenter {
      override fun indentOf(text: Text, line: Int, ast: AST, editorConfig: EditorConfig) = "\t"
    }
    val noBreaks = object : LineBreakerAndSpacer {
      override fun createLineBreakingAndSpacingOps(editorConfig: EditorConfig, text: Text, root: fleet.ast.SyntaxNode, range: TextRange) =
        emptyList<fleet.frontend.lang.TextReplacement>()
    }
    shell.otherPlugins.registerBoringFormatter(noBreaks, indenter, LanguageId("kotlin"))
    shell.run("action editor/reformat-code")
    assertEquals("\t|fun main() {\n\tval a = 1   \n\tval b = 2\n\t}\n\t\n", shell.run("text"))

    val notes = shellOn("notes   \nmore\t\n", "notes.txt")
    notes.run("action editor/reformat-code")
    assertEquals("|notes\nmore\n\n", notes.run("text"))
  }
}
