/*
 * Tests code completion through a text shell. Each test opens a shell on Kotlin or plain text,
 * places the caret as line:column, types and presses keys, then compares the shell's text. In that
 * text, "|" marks the caret, and a "shows:" line joins the columns of each completion row with " ·
 * ". ShortestFirst is plugged in through customSorterFactory and replaces the ranking with its own
 * scores. The last test opens real files in a temporary directory to check that an import is added
 * and that it undoes together with the insertion.
 */
package fleet.frontend.code.completion

import fleet.frontend.code.completion.sorting.CompletionItemMLView
import fleet.frontend.code.completion.sorting.FinalSorter
import fleet.frontend.code.completion.sorting.customSorterFactory
import fleet.frontend.code.shellOn
import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** Scores the items by the length of their lookup string: the shortest is the best. */
private object ShortestFirst : FinalSorter {
  /**
   * Each call returns a fresh FeedbackSubmitter over the given items. It keeps no state between
   * sessions.
   */
  override fun assignWeights(completionItems: List<CompletionItemMLView>, completionSession: CompletionSessionEntity) =
    object : FinalSorter.FeedbackSubmitter {
      // The score is the negated length, so a higher score means a shorter string. For example,
      // println scores -7.0 and printLine scores -9.0, so println ranks first.
      override fun getItemsUIDsWithScores() = completionItems.associate { it.itemUID to -it.lookupString.length.toDouble() }
      // Feedback is ignored: this sorter only orders items and learns nothing from the chosen one.
      override suspend fun onGenerationFinished(item: CompletionItemMLView?, generationNumber: Int, totalLookupDuration: Long) {}
    }
}

class CompletionRulesTest {
  @Test
  fun `a prefix matches word starts in order, so a hump matches and a missing one does not`() {
    // The prefix "pr" is typed first, so the popup is already open when the capital L narrows it.
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pr") }
    // "prL" keeps printLine because L matches the start of the word part "Line" that follows
    // "print".
    shell.run("type L")
    // Only the last "shows:" line is checked, which is the popup state after the final keystroke.
    assertEquals("  shows: printLine · (text: String) · Unit", shell.show().lines().last { "shows:" in it })
  }

  @Test
  fun `a custom sorter's best scored item comes first`() {
    val shell = shellOn(CODE)
    // The factory is installed before any completion starts, so the first popup already uses
    // ShortestFirst.
    shell.otherPlugins.customSorterFactory { ShortestFirst }
    shell.run("caret 7:3")
    shell.run("type pri")
    // The two 7-letter items (println and private, the latter shown with its "keyword" column)
    // come before the 9-letter printLine.
    assertEquals("  shows: println · private · keyword · printLine · (text: String) · Unit", shell.rows())
  }

  @Test
  fun `completion on demand that finds nothing says so and closes`() {
    // A one-minute auto-popup delay keeps typing from opening completion, so only the explicit
    // action below can open it.
    val shell = shellOn(CODE).apply { run("set completion.autoPopupDelay 60000"); run("caret 7:3"); run("type zzq") }
    shell.run("action editor/completion")
    assertEquals("notification [Editor] Main.kt:101: No suggestions\n", shell.show())
    // A second show is empty: the notification is reported once and no popup stays open.
    assertEquals("", shell.show())
  }

  @Test
  fun `a caret moved into the prefix, before where completion was asked, moves there and restarts the completion`() {
    val shell = shellOn(CODE).apply { run("set completion.autoPopupDelay 60000"); run("caret 7:3"); run("type pri") }
    shell.run("action editor/completion")
    // Column 4 lies inside the typed "pri", before the point where completion was invoked. The
    // caret command itself prints nothing.
    assertEquals("", shell.run("caret 7:4"))
    // Waits for the restarted completion, which now uses the shorter prefix "p".
    shell.run("wait")
    assertContains(shell.run("text"), "  p|ri\n")
    // With the prefix cut to "p", keywords such as package appear that "pri" had excluded.
    assertContains(shell.rows(), "package · keyword")
  }

  @Test
  fun `a keyword takes a space after it, and an object goes on to its members`() {
    val shell = shellOn("object Greetings {\n  fun hello(): String = \"hi\"\n}\n\nfun main() {\n  \n}\n").apply { run("caret 6:3") }
    shell.run("type whil")
    shell.run("key Confirm")
    // The keyword is inserted with a trailing space and the caret after that space.
    assertContains(shell.run("text"), "  while |\n")
    shell.run("type Gree")
    shell.run("key Confirm")
    // Confirming the object name keeps completion going, now over the object's members.
    assertEquals("  shows: hello · () · String", shell.show().lines().last { "shows:" in it })
    shell.run("key Confirm")
    assertContains(shell.run("text"), "  while Greetings.hello()|\n")
  }

  @Test
  fun `where no service completes, the language's snippets come among the words and insert their bodies`() {
    // The snippet body escapes "$" so that Kotlin does not read ${1:name} as a template. The
    // placeholder "name" is tab stop 1.
    val json = createTempDirectory().resolve("s.json").toFile().apply { writeText("[{\"prefixes\": [\"fun\"], \"body\": \"fun \${1:name}() {}\", \"key\": \"fun\", \"description\": \"function\"}]") }
    // The snippets are registered for the text language. Column 12 of "Notes on fu" is just after
    // "fu".
    val shell = shellOn("Notes on fu\n", "Notes.txt").apply { run("snippets $json text"); run("caret 1:12"); run("action editor/completion") }
    assertEquals("  shows: fun ·  function · fun", shell.rows())
    shell.run("key Confirm")
    // The placeholder's default text "name" is inserted, and the caret is left at its end.
    assertEquals("Notes on fun name|() {}\n\n", shell.run("text"))
  }

  @Test
  fun `a function of another package's open file is imported as it goes in, and one undo takes both back`() {
    val dir = createTempDirectory().toFile()
    File(dir, "Tax.kt").writeText("package calc\n\nfun withTax(price: Int): Int = price * 2\n")
    File(dir, "Shop.kt").writeText("package shop\n\nfun main() {\n    \n}\n")
    // Shop.kt is opened last, so the caret command and the typing below act on it.
    val shell = Shell().apply { run("open $dir/Tax.kt"); run("open $dir/Shop.kt"); run("caret 4:5") }
    shell.run("type withT")
    shell.run("key Confirm")
    // One Confirm both adds the import of calc.withTax and inserts the call, with the caret in the
    // parameter placeholder.
    assertEquals("package shop\n\nimport calc.withTax\n\nfun main() {\n    withTax(price|)\n}\n\n", shell.run("text"))
    shell.run("undo")
    // A single undo removes the import and the call together, leaving the typed prefix "withT".
    assertEquals("package shop\n\nfun main() {\n    withT|\n}\n\n", shell.run("text"))
  }
}
