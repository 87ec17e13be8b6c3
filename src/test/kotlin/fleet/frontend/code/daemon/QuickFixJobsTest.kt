package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import kotlin.test.Test
import kotlin.test.assertContains

class QuickFixJobsTest {
  @Test
  fun `show quick fixes opens the popup with the fixes of the problem at the caret, by priority, or says there are none`() {
    val shell = shellOn("fun main() {\n  val x = 1\n}\n")
    shell.run("wait")
    shell.run("caret 2:7")
    shell.run("key QuickFixes")
    shell.run("wait")
    val popup = shell.run("show")
    assertContains(popup, "popup AltEnterPopupEntity: ")
    assertContains(popup, Regex("quickFix=QuickFix\\(name=Remove variable 'x', priority=5\\)\\), DaemonFix\\([^)]*quickFix=QuickFix\\(name=Keep 'x' with a comment"))
    assertContains(popup, "descriptionHeader=DaemonTooltipData(description=Variable 'x' is never used")
    shell.run("caret 1:2")
    shell.run("key QuickFixes")
    shell.run("wait")
    val none = shell.run("show")
    assertContains(none, "No context actions available at this location\n")
  }
}
