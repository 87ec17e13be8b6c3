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
}
