/*
 * Checks the goto panels on the two files that twoFiles sets up, Main.kt and Greeter.kt, through
 * the panel text that show prints: the query, its sections, and > before the selected row. The
 * tests type a query, move the selection, confirm, export results to places, or delete the query
 * back and cancel.
 */
package fleet.frontend.code.symbols

import fleet.frontend.code.withoutMarkupLayers
import fleet.frontend.code.navigation.twoFiles
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class GotoPanelsTest {
  @Test
  fun `go to symbol lists the matching declarations, best first, and choosing one goes there`() {
    val (shell, _) = twoFiles()
    shell.run("action goto/symbol")
    shell.run("type gre")
    assertEquals(
      "goto panel: Goto | [Symbols] query: \"gre\"\n" +
        "  > fun greet(name: String): String Greeter Greeter.kt\n" +
        "    fun greet(name: String): String Hello Greeter.kt\n" +
        "    interface Greeter Greeter.kt\n", shell.run("show").withoutMarkupLayers())
    shell.run("key FocusNext")
    shell.run("key Confirm")
    assertEquals("opened view: editor Greeter.kt:8:18\n", shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `go to symbol results go to the places view, and a line asked with the name is where choosing leads`() {
    val (shell, _) = twoFiles()
    shell.run("action goto/symbol")
    shell.run("type Pol")
    shell.run("action goto/export-to-places")
    assertEquals("places: Symbols matching 'Pol' (cut off)\n  > Greeter.kt:5:12 class Polite\n", shell.run("show").withoutMarkupLayers())
    shell.run("action goto/symbol")
    // The query Hello:8 names a class and a line, and confirming puts the caret at the start of
    // that line.
    shell.run("type Hello:8")
    shell.run("key Confirm")
    assertTrue(shell.run("text").contains("\n|    override fun greet"))
  }

  @Test
  fun `go to lists recent files and the current file's symbols, then the found files and symbols`() {
    val (shell, _) = twoFiles()
    shell.run("action goto/everywhere")
    // With an empty query the panel shows the recent files and, after --, the current file's
    // symbols, here main from Main.kt.
    assertEquals(
      "goto panel: [Goto] query: \"\" (Search files, classes, functions, and symbols)\n" +
        "    [Recent]\n  > Main.kt\n    Greeter.kt\n    --\n    fun main() Main.kt\n", shell.run("show").withoutMarkupLayers())
    shell.run("type Greet")
    assertEquals(
      "goto panel: [Goto] query: \"Greet\"\n    [Recent]\n  > Greeter.kt\n    --\n    [Found]\n    interface Greeter Greeter.kt\n",
      shell.run("show").withoutMarkupLayers())
    shell.run("key Confirm")
    assertEquals("opened view: editor Greeter.kt:1:1\n", shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `no match shows the hint, deleting the query brings the results back, and Escape closes the panel`() {
    val (shell, _) = twoFiles()
    shell.run("action goto/everywhere")
    shell.run("type qq")
    assertEquals(
      "goto panel: [Goto] query: \"qq\"\n  hint: No files found.\n  hint: Use\u00A0text search\u00A0or\u00A0enable Smart Mode to search symbols.\n",
      shell.run("show").withoutMarkupLayers())
    // Two DeleteBackward remove both chars of qq, and the empty query brings back the recent
    // files.
    shell.run("key DeleteBackward")
    shell.run("key DeleteBackward")
    assertTrue(shell.run("show").withoutMarkupLayers().contains("\n  > Main.kt\n"))
    shell.run("key Cancel")
    assertEquals("", shell.run("show").withoutMarkupLayers())
  }
}
