/*
 * Checks the refusal messages of extract method, inline and extract variable. hints runs one
 * command at several carets or selections on a single shell and keeps the text after 'Main.kt: '
 * from each notification. It then requires the source to be unchanged, so every case also checks
 * that a refusal edits nothing. The last test opens two real files and checks that inlining a
 * top-level val edits both files and that one undo takes both edits back.
 */
package fleet.frontend.code.extract

import fleet.frontend.code.withoutMarkupLayers
import fleet.frontend.code.shellOn
import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class ExtractRulesTest {
  private val code = """
    |fun main() {
    |    var count = 0
    |    val unused = 1
    |    val name = "x"
    |    count = count + 1
    |    println(name)
    |    return
    |}
    |""".trimMargin()

  /** What each command at its caret or selection tells the user; the text stays as it was. */
  private fun hints(action: String, vararg places: String): List<String> {
    val shell = shellOn(code)
    val hints = places.map { place ->
      shell.run(place)
      shell.run("action $action")
      shell.run("show").withoutMarkupLayers().trim().substringAfter("Main.kt: ")
    }
    // text prints '|' at the caret and one extra trailing newline; replace and dropLast(1) remove
    // both before the comparison with code.
    assertEquals(code, shell.run("text").replace("|", "").dropLast(1))
    return hints
  }

  @Test
  fun `extract method refuses no selection, lines that use earlier locals, declare later-used ones or return`() {
    assertEquals(listOf("Select the lines to extract",
                        "Cannot extract: the lines use 'count', declared before them",
                        "Cannot extract: 'name' is used after the lines",
                        "Cannot extract: the lines return from the function"),
                 hints("editor/extract-method", "caret 6:1", "select 5:1 6:1", "select 4:1 5:1", "select 7:1 8:1"))
  }

  @Test
  fun `inline refuses a var, a val that is never used and what is no variable`() {
    // 2:9, 3:9 and 6:7 are on count, on unused and inside println.
    assertEquals(listOf("Cannot inline 'count': it is a var, whose value may change",
                        "Cannot inline 'unused': it is never used",
                        "Inline is not available"),
                 hints("editor/inline", "caret 2:9", "caret 3:9", "caret 6:7"))
  }

  @Test
  fun `extract variable is not available where no expression is at the caret`() {
    // 7:5 is on the return keyword, which holds no expression.
    assertEquals(listOf("Extract Variable is not available"), hints("editor/extract-variable", "caret 7:5"))
  }

  @Test
  fun `inline of a top-level val mends its usages in the other open files too, drops their imports of it, and one undo takes both back`() {
    val dir = createTempDirectory().toFile()
    // Rates.kt declares the top-level val and uses it; Main.kt imports it and uses it.
    File(dir, "Rates.kt").writeText("package lib\n\nval rate = 3\n\nfun twice() = rate * 2\n")
    File(dir, "Main.kt").writeText("import lib.rate\n\nfun main() {\n    println(rate + 1)\n}\n")
    // Rates.kt is opened last, so the caret 3:5, on the name rate, and the inline both act in that
    // file.
    val shell = Shell().apply { run("open $dir/Main.kt"); run("open $dir/Rates.kt"); run("caret 3:5") }
    shell.run("action editor/inline")
    // The declaration line goes but its blank lines stay, and the usage becomes 3.
    assertEquals("package lib\n\n\nfun twice() = 3| * 2\n\n", shell.run("text"))
    shell.run("open $dir/Main.kt")
    // Main.kt loses its import line, and its usage becomes 3 as well.
    assertEquals("|\nfun main() {\n    println(3 + 1)\n}\n\n", shell.run("text"))
    // The undo runs in Main.kt, yet the check below shows that Rates.kt comes back too.
    shell.run("undo")
    assertEquals("|import lib.rate\n\nfun main() {\n    println(rate + 1)\n}\n\n", shell.run("text"))
    shell.run("open $dir/Rates.kt")
    assertEquals("|package lib\n\nval rate = 3\n\nfun twice() = rate * 2\n\n", shell.run("text"))
  }
}
