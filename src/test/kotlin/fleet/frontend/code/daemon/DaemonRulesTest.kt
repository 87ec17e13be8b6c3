/*
 * Tests the rules of problem navigation, both by calling
 * createOrUpdateProblemsViewAndNavigateToNextProblem with hand-built problem sources and through
 * the next-problem action with severity filters. problems builds a source where each problem takes
 * one character at its offset and uses that offset as its id.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.code.daemon.ui.updateProblemsViewEntity
import fleet.frontend.code.shellOn
import fleet.frontend.editor.components.Problem
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import noria.ui.components.list.Direction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DaemonRulesTest {
  /**
   * The cast to Any? lets the intervals fit the Intervals<Long, Any?> type that the navigation
   * takes.
   */
  private fun problems(vararg at: Pair<Long, ProblemSeverity>): Intervals<Long, Any?> =
    Intervals.of(at.map { (offset, severity) -> Interval(offset, offset, offset + 1, Problem(offset, "at $offset", severity) as Any?) })

  @Test
  fun `next problem takes the nearest one past the caret in any source before wrapping around`() {
    // Five lines of 11 characters each, so offsets 0 to 54 are plain positions with no analysis
    // problems.
    val shell = shellOn("0123456789\n".repeat(5))
    val editor = EditorEntity.all().single()
    // Problems are spread over two sources: an error at 2 in the first, and a warning at 30 and an
    // error at 40 in the second.
    val sources = listOf(problems(2L to ProblemSeverity.Error), problems(30L to ProblemSeverity.Warning, 40L to ProblemSeverity.Error))
    shell.run("caret 10")
    ChangeScope.transact { createOrUpdateProblemsViewAndNavigateToNextProblem(editor, sources, Direction.Forward) }
    // Going forward from 10, the nearest problem after the caret is 30, from the second source.
    // The earlier error at 2 is passed over.
    assertEquals(30, caretOf(shell))
    shell.run("caret 20")
    // The view made by the first call is removed, so the second call starts from no view, as the
    // first did.
    ChangeScope.transact { ProblemsViewEntity.all().forEach { delete(it) } }
    ChangeScope.transact { createOrUpdateProblemsViewAndNavigateToNextProblem(editor, sources, Direction.Backward) }
    // Going backward from 20, the nearest earlier problem is the error at 2.
    assertEquals(2, caretOf(shell))
  }

  @Test
  fun `with the problems view open, next problem skips the severities that its filters leave out`() {
    val shell = shellOn("fun main() {\n  // TODO: one\n  print(1))\n}\n")
    shell.run("wait")
    shell.run("action editor/next-problem")
    assertTrue(shell.run("text").contains("// |TODO"))
    ChangeScope.transact { updateProblemsViewEntity(ProblemsViewEntity.all().single(), setOf(ProblemSeverity.Error)) }
    shell.run("caret 1:1")
    shell.run("action editor/next-problem")
    assertTrue(shell.run("text").contains("print(1)|)"))
  }

  /**
   * The caret's offset is where "|" appears in the text dump.
   */
  private fun caretOf(shell: fleet.shell.Shell): Int = shell.run("text").indexOf('|')
}
