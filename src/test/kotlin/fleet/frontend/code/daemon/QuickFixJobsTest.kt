package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import fleet.shell.Shell
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** A shell on [text] whose quick-fix popup is open at 2:7, once the analysis is done. */
private fun quickFixesOn(text: String): Shell = shellOn(text).apply {
  run("wait")
  run("caret 2:7")
  run("key QuickFixes")
  run("wait")
}

class QuickFixJobsTest {
  @Test
  fun `show quick fixes opens the popup with the fixes of the problem at the caret, by priority, or says there are none`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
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

  @Test
  fun `the popup draws the problem and its fixes, and Confirm applies the fix under the cursor in one undo step`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n  // TODO later\n}\n")
    assertContains(shell.run("show"), "shows: Variable 'x' is never used · Remove variable 'x' · Keep 'x' with a comment · ")
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun main() {\n  // TODO later\n}", shell.run("text").replace("|", "").trim())
    assertFalse("popup AltEnterPopupEntity" in shell.run("show"))
    shell.run("undo")
    assertEquals("fun main() {\n  val x = 1\n  // TODO later\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `the preview shows what the fix under the cursor changes`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    shell.run("key FocusNext")
    shell.run("wait")
    assertContains(shell.run("show"), " · 2 +   // unused")
    shell.run("key FocusPrev")
    shell.run("wait")
    assertContains(shell.run("show"), " · 2 -   val x = 1")
  }

  @Test
  fun `a fix with settings shows its dialog first, then applies with them`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    shell.run("key FocusNext")
    shell.run("key Confirm")
    shell.run("wait")
    assertContains(shell.run("show"), "shows: Keep 'x' with a comment · Keep 'x' with a comment above it · Comment style · ")
    assertEquals("fun main() {\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun main() {\n  // unused\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `apply primary fix applies the first fix of the problem selected in the problems view, in one undo step`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/view.png")
    repeat(3) { shell.run("action editor/next-problem") }
    shell.run("action editor/apply-primary-fix")
    shell.run("wait")
    assertEquals("fun main() {\n  |// TODO fix this\n", shell.run("text").substringBefore("  val x"))
    shell.run("undo")
    assertContains(shell.run("text"), "  val |unused = 1\n")
  }

  @Test
  fun `the actions of a refactoring apply in one undo step`() {
    val shell = shellOn("fun main() {\n  val a = 1 + 2\n  println(a)\n  println(a * 2)\n}\n")
    shell.run("wait")
    shell.run("caret 2:7")
    shell.run("action editor/inline")
    shell.run("wait")
    assertEquals("fun main() {\n  println(1 + 2)\n  println((1 + 2) * 2)\n}", shell.run("text").replace("|", "").trim())
    shell.run("undo")
    assertEquals("fun main() {\n  val a = 1 + 2\n  println(a)\n  println(a * 2)\n}", shell.run("text").replace("|", "").trim())
  }
}
