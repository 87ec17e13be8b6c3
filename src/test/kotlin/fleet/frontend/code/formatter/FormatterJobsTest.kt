/*
 * Covers the formatting jobs through the shell: optimize imports, format on save, range
 * reformatting requested by a language plugin, indent-setting sync with the backend, and choosing
 * among formatters. The shell's formatter command registers a named formatter from a shell command
 * such as tr or sort, and the formatter setting selects a formatter by name. Results are read from
 * text, which shows '|' at the caret and adds one trailing newline.
 */
package fleet.frontend.code.formatter

import fleet.frontend.code.shellOn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FormatterJobsTest {
  /**
   * Two lines at depth one with no indent; the first also has trailing spaces.
   */
  private val code = "fun main() {\nval a = 1   \nval b = 2\n}\n"

  @Test
  fun `optimize imports sorts, deduplicates and drops unused imports`() {
    // b.Beta appears twice and c.Unused is never referenced.
    val shell = shellOn("import b.Beta\nimport a.Alpha\nimport b.Beta\nimport c.Unused\n\nval x = Alpha(Beta())\n")
    shell.run("key OptimizeImports")
    assertEquals("|import a.Alpha\nimport b.Beta\n\nval x = Alpha(Beta())\n\n", shell.run("text"))
  }

  @Test
  fun `save reformats only while format on save is on`() {
    val shell = shellOn(code)
    // With the setting off, saving leaves the text unchanged.
    shell.run("save")
    assertEquals("|$code\n", shell.run("text"))
    shell.run("set editor.formatOnSave true")
    shell.run("save")
    assertEquals("|fun main() {\n    val a = 1\n    val b = 2\n}\n\n", shell.run("text"))
  }

  @Test
  fun `F4 the ranges that a language plugin asks for are reformatted`() {
    val shell = shellOn(code)
    // Each range touches only the start of its line, yet that whole line is indented and the
    // trailing spaces go.
    shell.run("reformat-range 2:1 2:3")
    shell.run("reformat-range 3:1 3:9")
    assertEquals("|fun main() {\n    val a = 1\n    val b = 2\n}\n\n", shell.run("text"))
  }

  @Test
  fun `F4 a range asked of a formatter that formats whole files warns that the whole file is formatted`() {
    val shell = shellOn(code)
    // upper is a whole-file formatter built from tr, so it cannot take a range.
    shell.run("formatter upper tr a-z A-Z")
    shell.run("set formatter \"upper\"")
    val log = java.io.ByteArrayOutputStream()
    val err = System.err
    // The warning goes to System.err, so it is captured in log; the finally restores the real
    // stream even if the command throws.
    System.setErr(java.io.PrintStream(log, true))
    try { shell.run("reformat-range 2:1 2:3") } finally { System.setErr(err) }
    assertTrue(log.toString().contains("Selected formatter `upper` can not format ranges, entire file will be formatted"), log.toString())
  }

  @Test
  fun `F5 the backend formats with the synced indent settings until the sync is turned off, and again once it is forced on`() {
    val shell = shellOn(code)
    // With sync on, a tab size of 2 reaches the backend after the wait and gives two-space
    // indents.
    shell.run("set editor.tabSize 2")
    shell.run("wait")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n  val a = 1\n"))
    // Once sync is off, the change to 8 is not passed on, so the indent stays at two spaces.
    shell.run("indent-sync off")
    shell.run("set editor.tabSize 8")
    shell.run("wait")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n  val a = 1\n"))
    // Turning sync on forces it: the stored 8 is sent and used, and the forced state then refuses
    // a later off with an error.
    shell.run("indent-sync on")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("text").contains("\n        val a = 1\n"))
    assertEquals("error: This call will have no effect, because of forced enabling\n", shell.run("indent-sync off"))
  }

  @Test
  fun `F6 the formatter setting picks a third-party formatter and an unknown one is notified`() {
    val shell = shellOn("val b = 2\nval a = 1\n")
    shell.run("formatter upper tr a-z A-Z")
    shell.run("formatter sorted sort")
    // sorted reorders the lines first, then upper capitalises them, so the final text shows the
    // effects of both formatters.
    shell.run("set formatter \"sorted\"")
    shell.run("action editor/reformat-code")
    shell.run("set formatter \"upper\"")
    shell.run("action editor/reformat-code")
    assertEquals("VAL A = 1\nVAL B = 2\n\n", shell.run("text").replace("|", ""))
    // An unknown name leaves the text as it is and raises a Formatting notification.
    shell.run("set formatter \"missing\"")
    shell.run("action editor/reformat-code")
    assertTrue(shell.run("show").contains("notification [Formatting] Reformat: Could not find formatter `missing`"))
  }

  @Test
  fun `F6 the host formatter formats a text file, and a boring formatter for text where the plugin's own are chosen`() {
    // For a .txt file the host formatter only strips trailing spaces and leaves the indentation
    // alone.
    val shell = shellOn("list (\nitem   \n  (\n sub\n)\n)\n", "outline.txt")
    shell.run("action editor/reformat-code")
    assertEquals("|list (\nitem\n  (\n sub\n)\n)\n\n", shell.run("text"))
    // With a boring text formatter registered and fleetFormatter chosen, lines are indented four
    // spaces per open parenthesis.
    shell.run("boring-formatter text")
    shell.run("set formatter \"fleetFormatter\"")
    shell.run("action editor/reformat-code")
    assertEquals("|list (\n    item\n    (\n        sub\n    )\n)\n\n", shell.run("text"))
  }
}
