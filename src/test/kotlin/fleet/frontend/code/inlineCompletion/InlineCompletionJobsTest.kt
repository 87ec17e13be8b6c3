package fleet.frontend.code.inlineCompletion

import fleet.frontend.code.shellOn
import fleet.shell.Shell
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The jobs IC1-IC5 through the shell; the shell plays the AI service, whose suggestion is the rest of an earlier line. */
class InlineCompletionJobsTest {
  private val greet = "fun greet(name: String) {\n    println(\"Hello, \" + name)\n}\n\nfun main() {\n    val first = listOf(1, 2, 3)\n    val\n}\n"

  private fun shell(text: String = greet, caret: String = "7:8"): Shell = shellOn(text).apply {
    // The delay of 60000 keeps the automatic completion popup from appearing during a test.
    run("set completion.autoPopupDelay 60000")
    run("caret $caret")
  }

  /** The ghost text and the inline-completion toolbar that `show` prints. */
  private fun Shell.ghost(): String =
    run("show").lines().filter { it.startsWith("ghost text") || it.startsWith("popup Inline") }.joinToString("\n") { it.substringBefore(": document=") }

  @Test
  fun `IC1 a request shows the suggestion, matching typing keeps it, a caret move declines it`() {
    val shell = shell()
    shell.run("inline")
    assertContains(shell.ghost(), "ghost text at 111: \" first = listOf(1, 2, 3)\"")
    // Typing ' fir' matches the start of the suggestion, so the ghost text moves 4 on, to 115, and
    // drops those 4 characters.
    shell.run("type  fir")
    assertContains(shell.ghost(), "ghost text at 115: \"st = listOf(1, 2, 3)\"")
    // Moving the caret declines the suggestion, which is logged as CaretMoved after
    // CompletionShown.
    shell.run("caret 6:5")
    assertEquals("", shell.ghost())
    assertEquals("event ai.completion CompletionShown {}\nevent ai.completion CaretMoved {}\n", shell.run("events"))
  }

  @Test
  fun `IC2 accept a word, a line, the statement, and close`() {
    val shell = shell("fun greet(name: String) {\n    println(\"Hello, \" + name)\n}\n\nfun gr\n", "5:7")
    shell.run("inline")
    shell.run("action editor/inline-completion/complete-word")
    assertContains(shell.run("text"), "\nfun greet|\n")
    shell.run("action editor/inline-completion/complete-line")
    assertContains(shell.run("text"), "\nfun greet(name: String) {|\n")
    assertContains(shell.ghost(), "ghost text at 84: \"\\n    println(\"Hello, \" + name)\\n}\"")
    // Tab accepts everything that is left of the suggestion.
    shell.run("key Tab")
    assertTrue(shell.run("text").endsWith("fun greet(name: String) {\n    println(\"Hello, \" + name)\n}|\n\n"))
    assertEquals("", shell.ghost())
    shell.run("type \\nfun gr")
    shell.run("inline")
    // Cancel closes a fresh suggestion without accepting any of it.
    shell.run("key Cancel")
    assertEquals("", shell.ghost())
  }

  @Test
  fun `IC3 the toolbar with its buttons and menu is introduced at most three times`() {
    val shell = shell()
    shell.run("inline")
    assertContains(shell.ghost(), "popup InlineCompletionToolbarEntity")
    val dir = createTempDirectory().toFile()
    shell.run("render $dir/toolbar.png")
    // After the press on the rendered toolbar, the menu's Edit Shortcuts entry opens the keymap
    // filtered on the complete actions.
    shell.run("press 221 21")
    shell.run("render $dir/menu.png")
    shell.run("action menu/Edit Shortcuts...")
    assertContains(shell.run("show"), "opened view: keymap Query(query=inline-completion/complete)")
    // The second press accepts the suggestion, as the text shows; undo then takes it back.
    shell.run("press 55 26")
    assertContains(shell.run("text"), "    val first = listOf(1, 2, 3)|\n}")
    shell.run("undo")
    shell.run("caret 7:8")
    // Two more suggestions with the toolbar make three in all, so the fourth comes without it.
    repeat(2) {
      shell.run("inline")
      assertContains(shell.ghost(), "popup InlineCompletionToolbarEntity")
      shell.run("key Cancel")
    }
    shell.run("inline")
    assertEquals("ghost text at 111: \" first = listOf(1, 2, 3)\"", shell.ghost())
  }

  @Test
  fun `IC4 the highlighting setting and its toggle action`() {
    val shell = shell()
    // Reads the toggle's current title from the action list.
    fun toggle() = shell.run("actions").lines().single { it.startsWith("ai/toggle-ai-completion-highlighting") }
    assertEquals("ai/toggle-ai-completion-highlighting Disable Syntax Highlighting", toggle())
    shell.run("action ai/toggle-ai-completion-highlighting")
    assertEquals("ai/toggle-ai-completion-highlighting Enable Syntax Highlighting", toggle())
    // Setting the value directly flips the toggle's title back.
    shell.run("set completion.inline.highlighting.enabled true")
    assertEquals("ai/toggle-ai-completion-highlighting Disable Syntax Highlighting", toggle())
  }

  @Test
  fun `IC5 a live snippet suppresses inline completion`() {
    // 3:5 is offset 49, on the indented blank line inside main.
    val shell = shell("fun main() {\n    val first = listOf(1, 2, 3)\n    \n}\n", "3:5")
    val snippets = createTempDirectory().resolve("snippets.json").toFile().apply {
      // One snippet whose prefix vl expands to 'val ' followed by a tab stop.
      writeText("""[{"prefixes": ["vl"], "body": "val ${'$'}1", "key": "vl"}]""")
    }
    shell.run("snippets $snippets")
    shell.run("type vl")
    // Tab expands the snippet; while the snippet is still live, the request shows nothing.
    shell.run("key Tab")
    shell.run("inline")
    assertEquals("", shell.ghost())
    // Cancel ends the snippet; the caret sits at 53, after 'val ', and the request now shows a
    // suggestion.
    shell.run("key Cancel")
    shell.run("inline")
    assertEquals("ghost text at 53: \"first = listOf(1, 2, 3)\"", shell.ghost().lines().first())
  }
}
