/*
 * Checks reformat code on one badly indented main in three ways: over the whole file, over a
 * selection of lines, and over a selection of the whole text. Lines are indented four spaces per
 * open brace, and a line that continues an unclosed call gets eight.
 */
package fleet.frontend.code.formatter

import fleet.frontend.code.shellOn
import kotlin.test.Test
import kotlin.test.assertEquals

class ReformatCodeTest {
  private val badlyIndented = "fun main() {\nval x = listOf(1,\n2)   \n        if (x.isEmpty()) {\n  println(\"empty\")\n    }\n}\n"

  @Test
  fun `reformat code (its shortcut) re-indents the file by brace depth and undo restores it`() {
    val shell = shellOn(badlyIndented)
    shell.run("key ReformatCode")
    assertEquals(
      "|fun main() {\n    val x = listOf(1,\n        2)\n    if (x.isEmpty()) {\n        println(\"empty\")\n    }\n}\n\n",
      shell.run("text"))
    shell.run("undo")
    // Undo restores the exact original, with the caret at offset 0.
    assertEquals("|$badlyIndented\n", shell.run("text"))
  }

  @Test
  fun `with a selection only the selected lines are reformatted`() {
    val shell = shellOn(badlyIndented)
    // 2:1 to 3:3 covers only the listOf lines; the if block keeps its bad indents, and the caret
    // stays at the end of the selection.
    shell.run("select 2:1 3:3")
    shell.run("action editor/reformat-code")
    assertEquals(
      "fun main() {\n    val x = listOf(1,\n        2)|\n        if (x.isEmpty()) {\n  println(\"empty\")\n    }\n}\n\n",
      shell.run("text"))
  }

  @Test
  fun `a selection of the whole file reformats the whole file`() {
    val shell = shellOn(badlyIndented)
    // Offsets 0 to the length select everything; the result matches the shortcut's, except that
    // the caret ends at the end of the text.
    shell.run("select 0 ${badlyIndented.length}")
    shell.run("action editor/reformat-code")
    assertEquals(
      "fun main() {\n    val x = listOf(1,\n        2)\n    if (x.isEmpty()) {\n        println(\"empty\")\n    }\n}\n|\n",
      shell.run("text"))
  }
}
