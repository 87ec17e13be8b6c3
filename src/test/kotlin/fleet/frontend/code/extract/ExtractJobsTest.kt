/*
 * Exercises extract variable, extract method and inline through the shell on one small program.
 * The tests check the choosers' data and highlights and the resulting text, where '|' marks the
 * caret. Extract variable runs in two steps, an expression chooser and then a name chooser, each
 * answered by a press on its rendered image, a key or a chooser-popup action. Only the final apply
 * edits the text. Each press follows a render to a fresh temporary PNG from png().
 */
package fleet.frontend.code.extract

import fleet.frontend.code.withoutMarkupLayers
import fleet.frontend.code.shellOn
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class ExtractJobsTest {
  private val code = """
    |fun tax(rate: Int): Int = rate * 2
    |
    |fun main() {
    |    val price = 10
    |    val count = 3
    |    val total = price * (count + 1) + tax(price)
    |    println(total)
    |    println("done")
    |}
    |""".trimMargin()

  /**
   * Returns a new temporary file on each call, so every render writes its own image.
   */
  private fun png() = createTempFile(suffix = ".png").toString()

  @Test
  fun `extract variable lists the expressions, then the names, and declares the chosen one`() {
    val shell = shellOn(code)
    shell.run("caret 6:32")
    shell.run("action editor/extract-variable")
    val expressions = shell.run("show").withoutMarkupLayers()
    assertContains(expressions, "popup ExpressionChooserPopupEntity")
    assertContains(expressions, "data=[111-120, 110-121, 102-121, 102-134]")
    assertContains(expressions, "highlight 111-120 \"count + 1\" searchResult TextAttributesKey")
    shell.run("render ${png()}")
    // The press chooses count + 1, the first item, and only one name, value, is offered for it.
    shell.run("press 60 44")
    val names = shell.run("show").withoutMarkupLayers()
    assertContains(names, "popup StringChooserPopupEntity")
    assertContains(names, "data=[value]")
    shell.run("render ${png()}")
    shell.run("action chooser-popup/apply")
    // The new val goes on its own line above its use, and the caret ends just after the name that
    // replaced the expression.
    assertEquals(code.replace("    val total = price * (count + 1)", "    val value = count + 1\n    val total = price * (value|)") + "\n", shell.run("text"))
  }

  @Test
  fun `the name chooser moves to the next name and applies the one shown`() {
    val shell = shellOn(code)
    // 6:42 is offset 127, the '(' of tax(price), so the chosen expression is the call and tax1
    // comes first among the names.
    shell.run("caret 6:42")
    shell.run("action editor/extract-variable")
    shell.run("render ${png()}")
    shell.run("press 60 44")
    assertContains(shell.run("show").withoutMarkupLayers(), "data=[tax1, value]")
    assertContains(shell.run("actions"), "chooser-popup/select-next-occurrence Select Next Occurrence\n")
    // The action moves the choice from tax1 to value, and apply uses the moved-to name; afterwards
    // no chooser-popup action remains.
    shell.run("action chooser-popup/select-next-occurrence")
    shell.run("action chooser-popup/apply")
    assertContains(shell.run("text"), "    val value = tax(price)\n    val total = price * (count + 1) + value|\n")
    assertFalse("chooser-popup" in shell.run("actions"))
  }

  @Test
  fun `the choosers show their title and hints, FocusNext moves to the next item and Confirm applies it`() {
    val shell = shellOn(code)
    // 6:45 is offset 130, inside the argument price; one FocusNext moves off the first item to the
    // one Confirm takes, the call tax(price), as the offered names show.
    shell.run("caret 6:45")
    shell.run("action editor/extract-variable")
    assertContains(shell.run("show"), "  shows: Expressions\n")
    shell.run("key FocusNext")
    shell.run("key Confirm")
    assertContains(shell.run("show"), "data=[tax1, value]")
    assertContains(shell.run("show"), "  shows: tax1 · value · ↓ · Apply · ⏎\n")
    // In the name chooser FocusNext moves from tax1 to value before Confirm applies it.
    shell.run("key FocusNext")
    shell.run("key Confirm")
    shell.run("wait")
    assertContains(shell.run("text"), "    val value = tax(price)\n    val total = price * (count + 1) + value|\n")
  }

  @Test
  fun `Cancel closes the chooser, and so does moving the caret away, and nothing is extracted`() {
    val shell = shellOn(code)
    shell.run("caret 6:45")
    shell.run("action editor/extract-variable")
    // Cancel closes the chooser and leaves nothing shown.
    shell.run("key Cancel")
    assertEquals("", shell.run("show").withoutMarkupLayers())
    shell.run("action editor/extract-variable")
    shell.run("caret 7:5")
    assertEquals("", shell.run("show").withoutMarkupLayers())
    assertEquals(code + "\n", shell.run("text").replace("|", ""))
  }

  @Test
  fun `extract method moves the selected lines into a new function`() {
    val shell = shellOn(code)
    shell.run("select 8:1 9:1")
    shell.run("action editor/extract-method")
    assertEquals("""
      |    println(total)
      |    extracted()
      |}
      |
      |fun extracted() {
      |    println("done")
      |}
      |
      |""".trimMargin(), shell.run("text").substringAfter("+ tax(price)\n").replace("|", ""))
    // One undo removes both the call and the new function.
    shell.run("undo")
    assertEquals(code + "\n", shell.run("text").replace("|", ""))
  }

  @Test
  fun `inline replaces the usages of a val, after a choice where the caret is on one of several`() {
    val shell = shellOn(code)
    // 6:9 is on the name total; its one usage in println takes the whole expression, and the
    // declaration is removed.
    shell.run("caret 6:9")
    shell.run("action editor/inline")
    assertContains(shell.run("text"), "    println(price * (count + 1) + tax(price)|)\n")
    shell.run("caret 6:13")
    shell.run("action editor/inline")
    val choice = shell.run("show").withoutMarkupLayers()
    assertContains(choice, "data=[Inline all and remove the variable, Inline this usage and keep the variable]")
    assertContains(choice, "highlight 124-129 \"price\" searchResult TextAttributesKey")
    shell.run("render ${png()}")
    // The press takes the first choice, so every price becomes 10 and the val is dropped.
    shell.run("press 60 44")
    assertContains(shell.run("text").replace("|", ""), "    val count = 3\n    println(10 * (count + 1) + tax(10))\n")
    // 1:10 is inside the parameter rate, which inline does not accept.
    shell.run("caret 1:10")
    shell.run("action editor/inline")
    assertContains(shell.run("show").withoutMarkupLayers(), "notification [Refactoring] Main.kt: Inline is not available")
  }
}
