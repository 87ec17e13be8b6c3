/*
 * Tests what the analysis daemon puts into the editor, as seen through a text shell. This covers
 * highlights and problems, usage highlights and postlines, usage and problem navigation, link
 * hovering, the state dump, inlay hints, code vision interlines, frontend-only syntax markup, and
 * the settings that turn these off. Each test runs "wait" so that the asynchronous analysis
 * finishes before "show" is read. "show" lists each markup layer by name with document offsets,
 * then the quoted text and the kind of each entry.
 */
package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import kotlin.test.Test
import fleet.frontend.code.withoutMarkupLayers
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DaemonJobsTest {
  @Test
  fun `the analysis shows its problems and semantic highlights`() {
    val shell = shellOn("fun twice(x: Int): Int {\n  val y = 1\n  return x * 2)\n}\n// TODO: more\n")
    shell.run("wait")
    assertEquals(
      "markup Daemon of language backend:\n" +
      "  highlight 4-9 \"twice\" FUNCTION_DECLARATION TextAttributesKey\n" +
      "  highlight 10-11 \"x\" PARAMETER TextAttributesKey\n" +
      "  highlight 31-32 \"y\" LOCAL_VARIABLE TextAttributesKey\n" +
      "  highlight 31-32 \"y\" unused(Info) DaemonMarkupData\n" +
      "  highlight 51-52 \")\" error(Info) DaemonMarkupData\n" +
      "  highlight 58-68 \"TODO: more\" todo(Info) DaemonMarkupData\n" +
      "  problem 31-32 WeakWarning: Variable 'y' is never used\n" +
      "  problem 51-52 Error: Unexpected ')'\n" +
      "  problem 58-68 Warning: TODO: more\n" +
      "  interline above line 1 CodeVisionInterline: 0 usages\n",
      shell.run("show"))
  }

  @Test
  fun `the usages of the identifier under the caret are highlighted and counted in a postline`() {
    val shell = shellOn("fun twice(x: Int) = x * 2\n\nfun main() {\n  twice(twice(1))\n}\n")
    shell.run("caret 4:10")
    shell.run("wait")
    assertEquals(
      "markup Selection under cursor:\n" +
      "  highlight 4-9 \"twice\" identifierUnderCaret TextAttributesKey\n" +
      "  highlight 42-47 \"twice\" identifierUnderCaret TextAttributesKey\n" +
      "  highlight 48-53 \"twice\" identifierUnderCaret TextAttributesKey\n" +
      "  postline below line 4 IdentifierUsagesPostline: 3 usages\n",
      "markup Selection" + shell.run("show").substringAfter("\nmarkup Selection"))
  }

  private val usages = "fun twice(x: Int) = x * 2\n\nfun main() {\n  val a = twice(1)\n  println(twice(a))\n  // TODO: more\n}\n"

  @Test
  fun `next and previous highlighted usage move the caret between the usages`() {
    val shell = shellOn(usages)
    shell.run("caret 1:6")
    shell.run("wait")
    shell.run("key NextUsage")
    assertTrue(shell.run("text").contains("val a = |twice(1)"))
    shell.run("key NextUsage")
    assertTrue(shell.run("text").contains("println(|twice(a))"))
    shell.run("key PrevUsage")
    // Two steps back from the second call lead to the declaration.
    shell.run("key PrevUsage")
    assertTrue(shell.run("text").startsWith("fun |twice"))
  }

  @Test
  fun `next problem moves the caret and opens the problems view, a clean file has none`() {
    val shell = shellOn(usages)
    shell.run("wait")
    shell.run("action editor/next-problem")
    assertTrue(shell.run("text").contains("// |TODO"))
    // withoutMarkupLayers leaves only the problems view line from show.
    assertEquals("problems view: filters [], problem at caret: TODO: more\n", shell.run("show").withoutMarkupLayers())
    val clean = shellOn("fun main() {\n  println(1)\n}\n")
    clean.run("wait")
    clean.run("action editor/previous-problem")
    // In a file with no problems, the action produces a notification instead of a move.
    assertEquals("notification [Editor] Main.kt:0: No problems found in this file\n", clean.run("show").withoutMarkupLayers())
  }

  @Test
  fun `ctrl-hover marks the link under the pointer`() {
    val shell = shellOn(usages)
    shell.run("wait")
    shell.run("hover 4:12 ctrl")
    assertEquals("highlight 50-55 \"twice\" link(HyperLink) TextAttributesKey\nhovered link 50-55: twice\n", shell.run("show").substringBefore("markup Daemon"))
    // Hovering again without ctrl removes the link mark.
    shell.run("hover 4:12")
    assertFalse(shell.run("show").contains("hovered link"))
  }

  @Test
  fun `the dump action logs the daemon's state`() {
    val shell = shellOn(usages)
    shell.run("wait")
    val log = java.io.ByteArrayOutputStream()
    val err = System.err
    // The dump is written to standard error, so the stream is swapped for a buffer here.
    System.setErr(java.io.PrintStream(log, true))
    try {
      shell.run("action dump-daemon-internal-state")
      // Waits so that the dump, which runs asynchronously, is written before the stream is
      // restored.
      shell.run("wait")
    } finally {
      // Restores the real stream even if the action throws.
      System.setErr(err)
    }
    assertTrue(log.toString().contains("Daemon Dump for language backend:\n"), log.toString())
    assertTrue(log.toString().contains("severity=WARNING, key=todo, tooltipText=TODO: more"))
  }

  /**
   * Fixture for inlays and code vision: a suspend function, a Color literal, and a call that
   * passes one argument.
   */
  private val calls = "suspend fun load(id: Int): String = \"x\"\n\nfun main() {\n  print(Color(0xFF3D7DD6))\n  print(load(1))\n}\n"

  @Test
  fun `inlay hints show parameter names, colours and suspend marks, until Disable Inlay Hints`() {
    val shell = shellOn(calls)
    shell.run("wait")
    assertEquals(
      "  inlay 62 ColorInlay: \n  inlay 89 SuspendInlay: \n  inlay 94 DaemonInlay: id: \n",
      shell.run("show").lines().filter { it.startsWith("  inlay") }.joinToString("") { it + "\n" })
    // Draws the editor with its inlays into a temporary picture.
    shell.run("render ${kotlin.io.path.createTempDirectory()}/inlays.png")
    shell.run("action menu/Disable Inlay Hints")
    shell.run("wait")
    assertFalse(shell.run("show").contains("  inlay "))
  }

  @Test
  fun `code vision shows the usages above each fun, a click finds them, a right click opens its menu, which turns it off`() {
    val shell = shellOn(calls)
    shell.run("wait")
    // load has one call in main. main has none.
    assertEquals(
      "  interline above line 1 CodeVisionInterline: 1 usage\n  interline above line 3 CodeVisionInterline: 0 usages\n",
      shell.run("show").lines().filter { it.startsWith("  interline") }.joinToString("") { it + "\n" })
    shell.run("render ${kotlin.io.path.createTempDirectory()}/vision.png")
    shell.run("press 20 14")
    assertTrue(shell.run("show").startsWith("places: Usages of 'load' [scope: Workspace; scopes: Workspace, Current File]"))
    // A right press on the interline opens its menu, from which the feature is turned off.
    shell.run("press 20 82 right")
    shell.run("action menu/Disable Code Interlines Feature")
    shell.run("wait")
    assertFalse(shell.run("show").contains("interline"))
  }

  @Test
  fun `without smart mode the frontend marks the syntax errors, unless its setting is off`() {
    // The main body is never closed and has an extra ")", so there are two syntax errors.
    val shell = shellOn("fun main() {\n  print(1))\n")
    shell.run("wait")
    // With smart mode off, the daemon layer is replaced by the frontend's own markup layer.
    shell.run("set smartMode.enabled false")
    shell.run("wait")
    // Offset 11 is the unclosed "{" of main, and 23 is the extra ")".
    assertEquals("markup Frontend Markup:\n  highlight 11-12 \"{\" error(Info) DaemonMarkupData\n  highlight 23-24 \")\" error(Info) DaemonMarkupData\n", shell.run("show"))
    shell.run("set editor.markupWithoutSmartMode false")
    shell.run("wait")
    // Turning the frontend setting off as well leaves no markup at all.
    assertEquals("", shell.run("show"))
  }

  @Test
  fun `the daemon settings turn semantic highlighting, run marks and declaration usages off`() {
    val shell = shellOn("fun main() {\n}\n")
    shell.run("wait")
    assertEquals(
      "markup Daemon of language backend:\n  highlight 4-8 \"main\" FUNCTION_DECLARATION TextAttributesKey\n  highlight 4-8 \"main\" runLineMarker(Info) DaemonMarkupData\n" +
      "  interline above line 1 CodeVisionInterline: 0 usages\n", shell.run("show"))
    shell.run("set editor.semanticHighlighting false")
    shell.run("set editor.renderRunInGutter false")
    shell.run("set editor.showDeclarationUsages false")
    shell.run("wait")
    // Once all three settings are off, nothing is shown.
    assertEquals("", shell.run("show"))
  }
}
