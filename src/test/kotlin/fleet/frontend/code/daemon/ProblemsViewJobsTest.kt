/*
 * Tests the problems view end to end through the shell: its status states, its list, the severity
 * tags and sort menu, row clicks, and the loading, copying and applying of fixes. Tests share
 * threeProblems and problemsView, which picks the "problems view shows:" line from "show
 * problems". Presses are pixel positions in the last rendered frame, so a render comes before
 * them.
 */
package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** An unclosed brace (error), a TODO (warning) and a val never used (weak warning). */
internal const val threeProblems = "fun main() {\n  val unused = 1\n  // TODO fix this\n  val x = 2\n  println(x)\n  if (x > 1) {\n    println(\"big\")\n}\n"

/** What the problems view shows, from `show problems`. */
internal fun Shell.problemsView(): String = run("show problems").lines().first { it.startsWith("problems view shows:") }

class ProblemsViewJobsTest {
  @Test
  fun `PV1 the status shows the spinner while analysing, then the cards, the mark of no problems, the lock of a read-only file`() {
    val clean = shellOn("fun main() {\n  println(1)\n}\n")
    clean.run("wait")
    assertEquals("problems view shows: [noProblemsFound]", clean.problemsView())
    // Clearing the write flag before opening makes the editor treat the file as read-only.
    val readOnly = File(createTempDirectory().toFile(), "Main.kt").apply { writeText("fun main() {}\n"); setWritable(false) }
    val locked = Shell().apply { run("open ${readOnly.path}"); run("wait") }
    assertEquals("problems view shows: [locked]", locked.problemsView())
    val shell = shellOn(threeProblems)
    // With smart mode off, typing leaves the analysis pending, which the status shows as a
    // spinner.
    shell.run("set smartMode.enabled false")
    shell.run("type x")
    assertEquals("problems view shows: [spinner]", shell.problemsView())
    shell.run("set smartMode.enabled true")
    shell.run("type y")
    shell.run("wait")
    // Once analysis finishes, the collapsed status shows a count, here 1 for the single error
    // listed next.
    assertEquals("problems view shows: 1", shell.problemsView())
    assertTrue(shell.run("show problems").contains("errors=[AnalysisEntry(message=Unclosed '{', offset=13)]"))
  }

  @Test
  fun `PV2 next problem opens the list, filters and the sort menu change it, a row click moves the caret, close closes it`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("action editor/next-problem")
    // Renders so that the presses below have a laid-out view to hit.
    shell.run("render ${File(createTempDirectory().toFile(), "view.png")}")
    assertEquals("problems view shows: 1 error · 1 warning · 1 weak warning · [configure] · [close] · [errorOutline] · Unclosed '{' · :1 · " +
                 "[warningOutline] · Variable 'unused' is never used · :2 · [warningOutline] · TODO fix this · :3 · Next Problem · Previous Problem",
                 shell.problemsView())
    shell.run("press 153 38") // the warnings' tag
    assertTrue(shell.problemsView().contains("[close] · [warningOutline] · TODO fix this · :3 · Next Problem"))
    // A second press on the same tag removes the filter.
    shell.run("press 153 38")
    shell.run("press 325 34") // the settings menu
    shell.run("action menu/Severity")
    shell.run("wait")
    // Sorted by severity, the error comes first, then the warning, then the weak warning.
    assertTrue(shell.problemsView().contains("Unclosed '{' · :1 · [warningOutline] · TODO fix this · :3 · [warningOutline] · Variable 'unused'"))
    shell.run("press 100 99") // the second row
    assertTrue(shell.run("text").contains("// |TODO"))
    // Closing the list returns the status to its count.
    shell.run("press 347 34") // close
    shell.run("wait")
    assertEquals("problems view shows: 1", shell.problemsView())
  }

  @Test
  fun `PV3 the selected problem loads its fixes, shows its primary fix and more fixes, its name and the description can be copied, the fixes apply`() {
    val shell = shellOn(threeProblems)
    val drawing = File(createTempDirectory().toFile(), "view.png")
    shell.run("wait")
    shell.run("render $drawing")
    // Two steps of navigation put the selection just before the unused val.
    repeat(2) { shell.run("action editor/next-problem") }
    try {
      // The latency makes fix loading slow enough to observe its spinner state.
      shell.run("set backend.quickFixesLatencyMillis 1000")
      shell.run("action editor/next-problem")
      assertTrue(shell.problemsView().endsWith("[spinner] · Loading fixes… · [warningOutline] · TODO fix this · :3 · Next Problem · Previous Problem · Variable 'unused' is never used · :2"))
    } finally {
      // Resets the latency even if the assertion fails, so later steps load fixes at once.
      shell.run("set backend.quickFixesLatencyMillis 0")
    }
    shell.run("wait")
    // Loaded fixes show the primary fix and a More button for the rest.
    assertTrue(shell.problemsView().endsWith("Variable 'unused' is never used · :2 · Remove variable 'unused' · More"))
    assertTrue(shell.run("text").contains("val |unused"))
    shell.run("render $drawing")
    shell.run("press 150 125 right") // the selected row's menu
    shell.run("render $drawing")
    shell.run("press 90 184")
    // The selected row's menu copies the problem's message to the clipboard.
    assertTrue(shell.run("show problems").endsWith("clipboard: Variable 'unused' is never used\n"))
    shell.run("press 150 150 right") // the fix button's menu
    shell.run("render $drawing")
    shell.run("press 90 170")
    // The fix button's menu copies the fix's name.
    assertTrue(shell.run("show problems").endsWith("clipboard: Remove variable 'unused'\n"))
    shell.run("press 303 150") // More: the popup of all the fixes
    shell.run("key FocusNext")
    // FocusNext selected the second fix, which has settings, so Confirm opens its dialog, and the
    // next Confirm applies it.
    shell.run("key Confirm") // the settings of "Keep 'unused' with a comment"
    shell.run("key Confirm")
    shell.run("wait")
    // The comment line is inserted above the val, and the caret stays on the name.
    assertEquals("fun main() {\n  // unused\n  val |unused = 1\n", shell.run("text").substringBefore("  // TODO"))
    // Undo brings back the state before the comment, so the row is pressed again to reselect the
    // problem.
    shell.run("undo")
    shell.run("wait")
    shell.run("render $drawing")
    shell.run("press 100 115") // the row again
    shell.run("wait")
    shell.run("render $drawing")
    shell.run("press 150 150") // the primary fix
    shell.run("wait")
    // The primary fix removes the unused val line, and the caret lands at the start of the next
    // line.
    assertEquals("fun main() {\n  |// TODO fix this\n", shell.run("text").substringBefore("  val x"))
  }
}
