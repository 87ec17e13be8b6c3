/*
 * Tests the problems view rules at the level of its functions: how problemData counts problems by
 * severity over several layers, how the two sorts switch, and that two severity filters together
 * show both kinds while the header counts stay whole.
 */
package fleet.frontend.code.daemon

import andel.intervals.Interval
import andel.intervals.Intervals
import com.jetbrains.rhizomedb.ChangeScope
import fleet.frontend.code.daemon.ui.ProblemsViewSettingsEntity
import fleet.frontend.code.daemon.ui.problemData
import fleet.frontend.code.daemon.ui.sortByLineNumber
import fleet.frontend.code.daemon.ui.sortBySeverity
import fleet.frontend.code.shellOn
import fleet.frontend.editor.components.Problem
import fleet.frontend.editor.components.ProblemSeverity
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ProblemsViewRulesTest {
  @Test
  fun `problems are counted by severity across the daemons' layers`() {
    // The id doubles as the offset, so each problem takes one character.
    fun problem(id: Long, severity: ProblemSeverity) = Interval(id, id, id + 1, Problem(id, "p$id", severity))
    val layers = listOf(Intervals.of(listOf(problem(1, ProblemSeverity.Error), problem(2, ProblemSeverity.WeakWarning))),
                        Intervals.of(listOf(problem(3, ProblemSeverity.Error), problem(4, ProblemSeverity.AI))))
    // problemData returns four groups in this order: weak warnings, warnings, errors, then AI.
    val (weakWarnings, warnings, errors, aiWarnings) = layers.problemData()
    // Counts from both layers are added, giving 1 weak, 0 warnings, 2 errors and 1 AI.
    assertEquals(listOf(1, 0, 2, 1), listOf(weakWarnings.size, warnings.size, errors.size, aiWarnings.size))
    // Errors keep the order of their layers: offset 1 from the first, then 3 from the second.
    assertEquals(listOf(1L, 3L), errors.map { it.offset })
  }

  @Test
  fun `each sort toggles only away from the other`() {
    // Opening the view creates the single settings entity that is read below.
    shellOn(threeProblems).apply { run("wait"); run("action editor/next-problem") }
    val settings = ProblemsViewSettingsEntity.single()
    assertTrue(settings.sortBySettings.byLineNumber)
    // Choosing the sort that is already active leaves it active.
    ChangeScope.transact { sortByLineNumber(settings) }
    assertTrue(settings.sortBySettings.byLineNumber)
    ChangeScope.transact { sortBySeverity(settings) }
    // A second sortBySeverity does not switch back to line order.
    ChangeScope.transact { sortBySeverity(settings) }
    assertFalse(settings.sortBySettings.byLineNumber)
    ChangeScope.transact { sortByLineNumber(settings) }
    assertTrue(settings.sortBySettings.byLineNumber)
  }

  @Test
  fun `two severities' filters show both, and the counts stay whole`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("action editor/next-problem")
    shell.run("render ${File(createTempDirectory().toFile(), "view.png")}")
    // The errors tag and the warnings tag are pressed in turn, and both stay on.
    shell.run("press 83 38") // errors
    shell.run("press 153 38") // warnings
    // The header still counts all three severities, including the weak warning that is filtered
    // out.
    assertEquals("problems view shows: 1 error · 1 warning · 1 weak warning · [configure] · [close] · [errorOutline] · Unclosed '{' · :1 · " +
                 "[warningOutline] · TODO fix this · :3 · Next Problem · Previous Problem", shell.problemsView())
  }
}
