package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import kotlin.test.Test
import kotlin.test.assertEquals

class DaemonJobsTest {
  @Test
  fun `the analysis shows its problems and semantic highlights`() {
    val shell = shellOn("fun twice(x: Int): Int {\n  val y = 1\n  return x * 2)\n}\n// TODO: more\n")
    shell.run("wait")
    assertEquals(
      "markup Daemon of language backend:\n" +
      "  highlight 4-9 FUNCTION_DECLARATION: twice\n" +
      "  highlight 10-11 PARAMETER: x\n" +
      "  highlight 31-32 unused(Info): y\n" +
      "  highlight 31-32 LOCAL_VARIABLE: y\n" +
      "  highlight 51-52 error(Info): )\n" +
      "  highlight 58-68 todo(Info): TODO: more\n" +
      "  problem 31-32 WeakWarning: Variable 'y' is never used\n" +
      "  problem 51-52 Error: Unexpected ')'\n" +
      "  problem 58-68 Warning: TODO: more\n",
      shell.run("show"))
  }

  @Test
  fun `the usages of the identifier under the caret are highlighted and counted in a postline`() {
    val shell = shellOn("fun twice(x: Int) = x * 2\n\nfun main() {\n  twice(twice(1))\n}\n")
    shell.run("caret 4:10")
    shell.run("wait")
    assertEquals(
      "markup Selection under cursor:\n" +
      "  highlight 4-9 identifierUnderCaret: twice\n" +
      "  highlight 42-47 identifierUnderCaret: twice\n" +
      "  highlight 48-53 identifierUnderCaret: twice\n" +
      "  postline below line 4 IdentifierUsagesPostline: 3 usages\n",
      "markup Selection" + shell.run("show").substringAfter("\nmarkup Selection"))
  }
}
