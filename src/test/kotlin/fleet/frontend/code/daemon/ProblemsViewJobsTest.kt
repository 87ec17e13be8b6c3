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
    val readOnly = File(createTempDirectory().toFile(), "Main.kt").apply { writeText("fun main() {}\n"); setWritable(false) }
    val locked = Shell().apply { run("open ${readOnly.path}"); run("wait") }
    assertEquals("problems view shows: [locked]", locked.problemsView())
    val shell = shellOn(threeProblems)
    shell.run("set smartMode.enabled false")
    shell.run("type x")
    assertEquals("problems view shows: [spinner]", shell.problemsView())
    shell.run("set smartMode.enabled true")
    shell.run("type y")
    shell.run("wait")
    assertEquals("problems view shows: 1", shell.problemsView())
    assertTrue(shell.run("show problems").contains("errors=[AnalysisEntry(message=Unclosed '{', offset=13)]"))
  }

  @Test
  fun `PV2 next problem opens the list, filters and the sort menu change it, a row click moves the caret, close closes it`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("action editor/next-problem")
    shell.run("render ${File(createTempDirectory().toFile(), "view.png")}")
    assertEquals("problems view shows: 1 error · 1 warning · 1 weak warning · [configure] · [close] · [errorOutline] · Unclosed '{' · :1 · " +
                 "[warningOutline] · Variable 'unused' is never used · :2 · [warningOutline] · TODO fix this · :3 · Next Problem · Previous Problem",
                 shell.problemsView())
    shell.run("press 153 38") // the warnings' tag
    assertTrue(shell.problemsView().contains("[close] · [warningOutline] · TODO fix this · :3 · Next Problem"))
    shell.run("press 153 38")
    shell.run("press 325 34") // the settings menu
    shell.run("action menu/Severity")
    shell.run("wait")
    assertTrue(shell.problemsView().contains("Unclosed '{' · :1 · [warningOutline] · TODO fix this · :3 · [warningOutline] · Variable 'unused'"))
    shell.run("press 100 99") // the second row
    assertTrue(shell.run("text").contains("// |TODO"))
    shell.run("press 347 34") // close
    shell.run("wait")
    assertEquals("problems view shows: 1", shell.problemsView())
  }

  @Test
  fun `PV3 the selected problem shows its primary fix and more fixes, its name and the description can be copied, the fix applies`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("render ${File(createTempDirectory().toFile(), "view.png")}")
    repeat(3) { shell.run("action editor/next-problem"); shell.run("wait") }
    assertTrue(shell.problemsView().endsWith("Variable 'unused' is never used · :2 · [warning] · Remove variable 'unused' · More Fixes..."))
    assertTrue(shell.run("text").contains("val |unused"))
    shell.run("action menu/Copy Quick Fix Name")
    assertTrue(shell.run("show problems").endsWith("clipboard: Remove variable 'unused'\n"))
    shell.run("action menu/Copy Problem Description")
    assertTrue(shell.run("show problems").endsWith("clipboard: Unclosed '{'\n"))
    shell.run("press 130 148") // the primary fix
    shell.run("wait")
    assertEquals("fun main() {\n  |// TODO fix this\n", shell.run("text").substringBefore("  val x"))
  }
}
