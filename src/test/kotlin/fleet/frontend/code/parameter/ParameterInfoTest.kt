/*
 * Drives a shell editor over two overloads of add and a main with one call, and checks the
 * parameter-info popup through the single line that show prints for it. Tests place the caret by
 * line:column, then run the show and close actions or type a call, and compare the signature list.
 * Brackets mark the current parameter, each signature may be tagged highlighted or not applicable,
 * and showAll flips on a second show only where there are several signatures.
 */
package fleet.frontend.code.parameter

import fleet.frontend.code.completion.autoPopupDelay
import fleet.frontend.code.shellOn
import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ParameterInfoTest {
  private val code = "fun add(a: Int, b: Int): Int = a + b\n\nfun add(a: Int, b: Int, c: Int): Int = a + b + c\n\n" +
                     "fun main() {\n    val x = add(1, 2)\n    \n}\n"

  /** The parameter-info popup line of `show` ("none" without one). */
  private fun Shell.popup(): String = run("show").lines().singleOrNull { it.startsWith("popup ParameterInfoEntity") } ?: "none"

  @Test
  fun `show parameter info marks the current parameter, again shows all, and close closes it`() {
    val shell = shellOn(code)
    shell.run("caret 6:20")
    shell.run("action editor/show-parameter-info")
    val shown = shell.popup()
    assertContains(shown, "infos=[(a: Int, [b: Int]) highlighted, (a: Int, [b: Int], c: Int)]")
    assertContains(shown, "showAll=false")
    assertTrue(shell.run("render ${createTempDirectory().toFile()}/p.png").startsWith("rendered"))
    shell.run("action editor/show-parameter-info")
    assertContains(shell.popup(), "showAll=true")
    shell.run("action editor/close-parameter-info")
    assertEquals("none", shell.popup())
    // A second close finds no popup, so the action reports that it does not apply.
    assertContains(shell.run("action editor/close-parameter-info"), "does not apply here")
    shell.run("caret 7:5")
    shell.run("action editor/show-parameter-info")
    assertContains(shell.popup(), "infos=[(Parameter info is not available)]")
  }

  @Test
  fun `typing a call opens parameter info, commas move the mark, and leaving the call closes it`() {
    val shell = shellOn(code)
    shell.run("caret 7:5")
    shell.run("type add(")
    assertContains(shell.popup(), "infos=[([a: Int], b: Int) highlighted, ([a: Int], b: Int, c: Int)]")
    // After the third argument's comma the two-parameter overload can no longer match, so it is
    // tagged not applicable and the three-parameter one marks c.
    shell.run("type 1, 2,")
    assertContains(shell.popup(), "infos=[(a: Int, b: Int) not applicable, (a: Int, b: Int, [c: Int]) highlighted]")
    // The closing paren leaves the call, which closes the popup.
    shell.run("type 3)")
    assertEquals("none", shell.popup())
  }

  @Test
  fun `the popup follows caret moves and closes once the caret is out of the call`() {
    val shell = shellOn(code)
    shell.run("caret 6:17")
    shell.run("action editor/show-parameter-info")
    assertContains(shell.popup(), "([a: Int], b: Int) highlighted")
    shell.run("caret 6:20")
    shell.run("wait")
    assertContains(shell.popup(), "(a: Int, [b: Int]) highlighted")
    shell.run("caret 6:22")
    shell.run("wait")
    assertEquals("none", shell.popup())
  }

  @Test
  fun `auto popup follows only a name, once the delay is over`() {
    val shell = shellOn(code)
    autoPopupDelay // the completion area registers this setting; here it is loaded by its name
    shell.run("set completion.autoPopupDelay 400")
    shell.run("caret 7:5")
    // After "if (" no function call is being typed, so no parameter info opens.
    shell.run("type if (")
    assertEquals("none", shell.popup())
    shell.run("type add(")
    assertContains(shell.popup(), "[a: Int]")
  }

  @Test
  fun `with two files open, typing a call of the other file's function pops its parameter info up, and it follows the arguments`() {
    val dir = createTempDirectory().toFile()
    File(dir, "Calc.kt").writeText("fun total(price: Int, count: Int): Int = price * count\n")
    File(dir, "Shop.kt").writeText("fun main() {\n    \n}\n")
    val shell = Shell().apply { run("open $dir/Calc.kt"); run("open $dir/Shop.kt"); run("caret 2:5") }
    shell.run("type total(")
    assertContains(shell.popup(), "infos=[([price: Int], count: Int) highlighted]")
    shell.run("type 1, ")
    assertContains(shell.popup(), "infos=[(price: Int, [count: Int]) highlighted]")
  }

  @Test
  fun `show all toggles only where there are several signatures`() {
    val shell = shellOn("fun greet(name: String) {}\n\nfun main() {\n    greet(\"x\")\n}\n")
    shell.run("caret 4:12")
    shell.run("action editor/show-parameter-info")
    // With one signature only, this second show leaves showAll false instead of toggling it.
    shell.run("action editor/show-parameter-info")
    assertContains(shell.popup(), "showAll=false")
    assertContains(shell.popup(), "infos=[([name: String]) highlighted]")
  }
}
