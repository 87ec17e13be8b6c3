/*
 * Drives the editor shell over the documentation popup, the hover tooltip, the links inside
 * documentation and the expression-type popup, asserting on what the shell's show and text
 * commands print. Each test builds its own shell with shellOn and waits where analysis must finish
 * first. It then places the caret by line:column and runs an editor action before reading the
 * output. Three tests share the documented source, so one text covers a commented function, its
 * links, a problem with fixes and a call with no documentation.
 */
package fleet.frontend.code.documentation

import fleet.frontend.code.shellOn
import fleet.frontend.code.withoutMarkupLayers
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

/** A documented function with links of each kind, a documented val that nothing reads (a weak warning), an undocumented call. */
internal const val documented = """/**
 * Greets [name].
 *
 * [Greeter]
 *
 * https://example.com/hi
 *
 * [Nowhere]
 */
fun greet(name: String) = "Hi " + name

class Greeter

fun main() {
  /** Never read. */
  val unused = greet("you")
  println("n=" + 2 * 3)
}
"""

class DocumentationJobsTest {
  @Test
  fun `show documentation gives the comment after the signature, with the problems at the caret, or says there is none`() {
    val shell = shellOn(documented)
    shell.run("wait")
    // 16:17 is on the greet call in main; the links come out as their plain text, one per line,
    // after the signature.
    shell.run("caret 16:17")
    shell.run("action editor/show-documentation")
    assertContains(shell.run("show"), "  shows: fun greet(name: String) · Greets name.\nGreeter\nhttps://example.com/hi\nNowhere\n")
    // 16:8 is on unused, so the unused-variable problem, its fixes and the val's own comment share
    // one popup.
    shell.run("caret 16:8")
    shell.run("action editor/show-documentation")
    assertContains(shell.run("show"), "  shows: Variable 'unused' is never used · val unused · Never read. · Remove variable 'unused' · All fixes… · QuickFixes\n")
    shell.run("caret 17:4")
    shell.run("action editor/show-documentation")
    assertContains(shell.run("show"), "notification [Editor] Main.kt:207: No documentation found\n")
  }

  @Test
  fun `the tooltip and the popup show the problem's primary fix, which a press or apply primary fix applies, and open all its fixes`() {
    val shell = shellOn("fun main() {\n  val x = 1\n}\nfun f() = listOf(1\n")
    shell.run("wait")
    shell.run("hover 2:7")
    shell.run("render /dev/null")
    // The press on the rendered tooltip applies its primary fix, so the val line disappears and
    // the unclosed call stays as it was.
    shell.run("press 60 48")
    shell.run("wait")
    assertEquals("fun main() {\n}\nfun f() = listOf(1", shell.run("text").replace("|", "").trim())
    shell.run("undo")
    // 4:17 is the unclosed '(' after listOf, whose primary fix is to insert ')'.
    shell.run("caret 4:17")
    shell.run("action editor/show-documentation")
    shell.run("render /dev/null")
    assertContains(shell.run("show"), "  shows: Unclosed '(' · Insert missing ')'\n")
    shell.run("action editor/apply-primary-fix")
    shell.run("wait")
    assertEquals("fun main() {\n  val x = 1\n}\nfun f() = listOf(1)", shell.run("text").replace("|", "").trim())
    shell.run("hover 2:7")
    shell.run("render /dev/null")
    // QuickFixes opens the full fix list for the problem under the hover, not just the primary
    // one.
    shell.run("key QuickFixes")
    shell.run("wait")
    assertContains(shell.run("show"), "  shows: Remove variable 'x' · Keep 'x' with a comment · ")
  }

  @Test
  fun `a link of the documentation goes to its symbol, to the URL opener, or says that it can't be resolved`() {
    val shell = shellOn(documented)
    shell.run("caret 16:17")
    shell.run("action editor/show-documentation")
    shell.run("render /dev/null")
    // Each press opens the link that the assertion after it names: Greeter, then the URL, then
    // Nowhere.
    shell.run("press 30 65")
    // 12:7 is where the name Greeter starts in class Greeter.
    assertContains(shell.run("show"), "opened view: editor Main.kt:12:7\n")
    shell.run("press 30 80")
    assertContains(shell.run("show"), "opened url: https://example.com/hi\n")
    shell.run("press 30 95")
    assertContains(shell.run("show"), "dialog unresolved-symbol-dialog: Could not resolve \"Nowhere\"\n")
    // Cancel closes the unresolved-symbol dialog, so show lists no dialog afterwards.
    shell.run("key Cancel")
    assertEquals(false, shell.run("show").contains("dialog "))
  }

  @Test
  fun `the documentation's text is not wrapped at its short signature's width`() {
    val shell = shellOn("/**\n * Says hello to everyone who calls it, once, in a friendly voice: see [Greeter].\n */\nfun hi() = 1\n\nclass Greeter\n\nfun main() {\n  hi()\n}\n")
    shell.run("caret 9:3")
    shell.run("action editor/show-documentation")
    shell.run("render /dev/null")
    // The press lies far to the right of the one-line signature; it reaches the Greeter link only
    // if the comment text is laid out at the popup's full width.
    shell.run("press 465 50")
    assertContains(shell.run("show"), "opened view: editor Main.kt:6:7\n")
  }

  @Test
  fun `show expression type gives the innermost expression's type, widens on each call, and says where there is none`() {
    val shell = shellOn(documented)
    // 17:18 is on the 2 of 2 * 3; the first call shows the innermost of three nested expressions:
    // 2, then 2 * 3, then the String concatenation.
    shell.run("caret 17:18")
    shell.run("action editor/show-expression-type")
    assertContains(shell.run("show"), "  shows: Int · 1/3\n")
    // Two more calls widen to the outermost of the three, the String.
    shell.run("action editor/show-expression-type")
    shell.run("action editor/show-expression-type")
    assertContains(shell.run("show"), "  shows: String · 3/3\n")
    shell.run("caret 14:2")
    shell.run("wait")
    shell.run("action editor/show-expression-type")
    assertEquals("notification [Editor] Main.kt:143: Unknown type\n", shell.run("show").withoutMarkupLayers())
  }
}
