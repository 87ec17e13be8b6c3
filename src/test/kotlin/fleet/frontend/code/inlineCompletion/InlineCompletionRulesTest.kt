package fleet.frontend.code.inlineCompletion

import fleet.frontend.code.shellOn
import fleet.shell.Shell
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** The rules that the jobs rest on: matching the typing, declining, one completion at a time, no contributor suggestion. */
class InlineCompletionRulesTest {
  private fun shell(): Shell = shellOn("val first = 1\nval\n").apply {
    run("set completion.autoPopupDelay 60000")
    run("caret 2:4")
  }

  private fun Shell.ghost(): String = run("show").lines().filter { it.startsWith("ghost text") }.joinToString("\n")

  @Test
  fun `typing that the suggestion does not start with declines it as unmatched typing`() {
    val shell = shell()
    shell.run("inline")
    shell.run("type x")
    assertEquals("", shell.ghost())
    assertEquals("event ai.completion CompletionShown {}\nevent ai.completion UnmatchedTyping {}\n", shell.run("events"))
  }

  @Test
  fun `the suggestion follows matching typing to its end, then goes without a decline`() {
    val shell = shell()
    shell.run("inline")
    shell.run("type  first")
    assertEquals("ghost text at 23: \" = 1\"", shell.ghost())
    shell.run("type  = 1")
    assertEquals("", shell.ghost())
    assertEquals("event ai.completion CompletionShown {}\n", shell.run("events"))
  }

  @Test
  fun `a second request while one is shown, or one the contributor has nothing for, shows nothing new`() {
    val shell = shell()
    shell.run("inline")
    shell.run("inline")
    assertEquals("ghost text at 17: \" first = 1\"", shell.ghost())
    shell.run("key Cancel")
    shell.run("caret 1:4")
    shell.run("inline")
    assertEquals("", shell.ghost())
  }

  @Test
  fun `after Disable AI Code Completion from the toolbar menu no suggestion comes`() {
    val shell = shell()
    shell.run("inline")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/t.png")
    shell.run("press 221 21")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/m.png")
    shell.run("action menu/Disable AI Code Completion")
    shell.run("key Cancel")
    shell.run("inline")
    assertEquals("", shell.ghost())
    assertContains(shell.run("events"), "CompletionShown")
  }
}
