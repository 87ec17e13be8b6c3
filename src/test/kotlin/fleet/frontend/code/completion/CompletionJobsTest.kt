/*
 * Drives completion through a Shell that takes text commands: each test opens a file with shellOn,
 * places carets as "caret line:column", types, runs actions or keys, and then checks what `show`,
 * `text` or `events` prints. Popup rows are read from the line that holds "shows:", with items
 * split by " · ", and in `text` output `|` marks a caret. Tests that set completion.autoPopupDelay
 * to 60000 keep typing from opening the popup, so only the explicit completion action opens it.
 * "wait" lets backend answers arrive before a check.
 */
package fleet.frontend.code.completion

import fleet.frontend.code.shellOn
import fleet.frontend.code.withoutMarkupLayers
import fleet.shell.Shell
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** A file with a documented function; line 7, column 3 is inside `main`. */
internal const val CODE = "/** Prints the text on a line. */\nfun printLine(text: String) {\n  println(text)\n}\n\nfun main() {\n  \n}\n"

/** What `show` prints less the markup layers. */
internal fun Shell.show(): String = run("show").withoutMarkupLayers()

/** The rows that the popup shows. */
internal fun Shell.rows(): String = show().lines().firstOrNull { "shows:" in it }.orEmpty()

class CompletionJobsTest {
  @Test
  fun `C1 typing a prefix opens the popup with the matching identifiers, declarations first`() {
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pri") }
    // The declaration comes first with its parameter and return type as extra parts, then println,
    // then private followed by its kind.
    assertEquals("  shows: printLine · (text: String) · Unit · println · private · keyword", shell.rows())
    // Only the "rendered" start of the reply is checked, not the image.
    assertTrue(shell.run("render ${createTempDirectory().toFile()}/c.png").startsWith("rendered"))
  }

  @Test
  fun `C2 completion on demand lists the prefix's items, smart completion only the declarations`() {
    // The long delay is why no popup shows after typing until the completion action runs.
    val shell = shellOn(CODE).apply { run("set completion.autoPopupDelay 60000"); run("caret 7:3"); run("type pr") }
    assertFalse("popup" in shell.run("show"))
    shell.run("action editor/completion")
    assertContains(shell.rows(), "printLine · (text: String) · Unit · println · private")
    shell.run("action editor/smart-completion")
    assertEquals("  shows: printLine · (text: String) · Unit", shell.show().lines().last { "shows:" in it })
  }

  @Test
  fun `C3 the list follows the typing and the caret, restarts behind its start, and closes outside`() {
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pri") }
    // The prefix becomes "prin", which private does not match, so the row ends at println.
    shell.run("type n")
    assertContains(shell.show(), "shows: printLine · (text: String) · Unit · println\n")
    shell.run("caret 7:6")
    assertContains(shell.show(), "println · private")
    // the restart behind the start asks the backend again: a caret move does not wait for it
    shell.run("caret 7:5")
    shell.run("wait")
    assertContains(shell.show(), "private")
    shell.run("caret 2:1")
    assertEquals("", shell.show())
  }

  @Test
  fun `C4 Tab replaces at every caret and Enter inserts, the backend adds the call, undo takes it back at once`() {
    val shell = shellOn("fun printLine(text: String) {}\n\nfun main() {\n  val a = prinx\n  val b = prinx\n}\n")
    // Column 15 is between "prin" and "x" on both lines, so the prefix is "prin" with an "x" after
    // it.
    shell.run("caret 4:15 5:15")
    shell.run("action editor/completion")
    shell.run("key Tab")
    // Tab replaces the whole word, including the "x", at both carets.
    assertContains(shell.run("text"), "  val a = printLine(|)\n  val b = printLine()\n")
    // One undo takes back the insertions at both carets and the added call.
    shell.run("undo")
    assertContains(shell.run("text"), "  val a = prin|x\n  val b = prinx\n")
    shell.run("caret 4:15")
    shell.run("action editor/completion")
    shell.run("key Confirm")
    // Confirm inserts before the "x" and keeps it, and the parameter name becomes the selected
    // placeholder.
    assertContains(shell.run("text"), "  val a = printLine(text|)x\n")
    assertContains(shell.show(), "\"text\" snippetSelected CurrentPlaceholder")
  }

  @Test
  fun `C4 FocusNext moves the list's cursor, and Confirm inserts the item under it`() {
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pri"); run("wait") }
    // The cursor moves from printLine to the second row, println.
    shell.run("key FocusNext")
    shell.run("key Confirm")
    shell.run("wait")
    assertContains(shell.run("text"), "fun main() {\n  println|\n}\n")
  }

  @Test
  fun `C5 the documentation of the selected item shows beside the list until it is toggled off`() {
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pri") }
    shell.run("key ShowDocumentation")
    val shown = shell.show()
    assertContains(shown, "<pre>fun printLine(text: String)</pre></div><div class='content'>Prints the text on a line.</div>")
    // While the documentation shows, the row lists the signature, the doc text and the name.
    assertContains(shown, "shows: fun printLine(text: String) · Prints the text on a line. · printLine")
    shell.run("key ShowDocumentation")
    assertFalse("CompletionDocumentationPopup" in shell.show())
  }

  @Test
  fun `C6 complete statement closes the open brackets and ends the line`() {
    // Column 16 is after "hi" in a string and a call that are both unclosed.
    val shell = shellOn("fun main() {\n  printLine(\"hi\n}\n").apply { run("caret 2:16") }
    shell.run("action editor/complete-statement")
    // The closing quote and paren are added and the caret goes to a new indented line.
    assertEquals("fun main() {\n  printLine(\"hi\")\n  |\n}\n\n", shell.run("text"))
    shell.run("undo")
    assertEquals("fun main() {\n  printLine(\"hi|\n}\n\n", shell.run("text"))
  }

  @Test
  fun `C7 a session's end logs its ML sorting with the features of its items`() {
    val shell = shellOn(CODE).apply { run("caret 7:3"); run("type pri") }
    shell.run("key Confirm")
    // each generation of the list logs its own sorting; the first one's prefix is what was typed
    val logged = shell.run("events")
    val events = logged.lines().first { "generation_number=0" in it }
    assertContains(events, "event fleet.ml.sorting kotlin {generation_sorting_duration=")
    assertContains(logged, "language=kotlin, selected_item_uid=")
    // result_length=9 is the length of "printLine", the item at position 0.
    assertContains(events, "{position=0, result_length=9, prox_sameModule=null, prox_sdkOrLibrary=null, prox_openedInEditor=null, " +
                           "prefix_matched_words=1.0, prefix_matched_words_relative=0.5, prefix_matched_words_case_relative=0.5, prefix_matching_type=START_WITH, item_uid=")
  }

  @Test
  fun `C8 a shown list and a chosen item are logged as usage statistics`() {
    val shell = shellOn(CODE).apply { run("set completion.autoPopupDelay 60000"); run("caret 7:3"); run("type pri") }
    shell.run("action editor/completion")
    shell.run("key Confirm")
    val events = shell.run("events")
    // Three items are counted: printLine, println and private.
    assertContains(events, "items_count=3, smart_mode_present=true, intelligent_completion=false, file_type=text/kotlin, documentation=false}")
    assertContains(events, "event fleet.completion completion_selected {selected_item_index=0}")
  }

  @Test
  fun `C9 a local contributor answers first, else the checked services do, and a document without a completion service gets its words`() {
    val shell = shellOn(CODE).apply { run("set completion.autoPopupDelay 60000"); run("caret 7:3"); run("type c") }
    // Only the colours contributor has words starting with "c", so the sizes words never show.
    shell.run("local-completion colours crimson cyan")
    shell.run("local-completion sizes small large")
    shell.run("completion-checker 1")
    shell.run("action editor/completion")
    assertEquals("  shows: cyan · crimson", shell.rows())
    // After " pri" no local word matches, so the backend answers and the reply names the checked
    // service.
    shell.run("type  pri")
    assertEquals("completion services checked: language backend\n", shell.run("action editor/completion"))
    assertEquals("  shows: printLine · (text: String) · Unit · println · private · keyword", shell.rows())
    // A .txt file has no completion service, so words of its own text that start with "pr" are
    // offered.
    val notes = shellOn("The printer prints pages.\nThen pr\n", "Notes.txt").apply { run("caret 2:8"); run("action editor/completion") }
    assertEquals("  shows: prints · printer", notes.rows())
  }
}
