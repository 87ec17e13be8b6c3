/*
 * Tests the quick-fix popup through the shell. It checks how the popup lists fixes by priority,
 * applies the fix under the cursor in one undo step, previews a fix's changes, runs a fix's
 * settings dialog first, and closes on Cancel or when the caret leaves. It also covers the
 * problems view's primary fix and an inline refactoring. quickFixesOn opens the popup on the
 * problem at 2:7 once analysis is done.
 */
package fleet.frontend.code.daemon

import fleet.frontend.code.shellOn
import fleet.shell.Shell
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

/** A shell on [text] whose quick-fix popup is open at 2:7, once the analysis is done. */
private fun quickFixesOn(text: String): Shell = shellOn(text).apply {
  // The fixes come from the analysis, so it must finish before the popup is asked for.
  run("wait")
  // Column 7 of "  val x" lands on the name x.
  run("caret 2:7")
  run("key QuickFixes")
  // Waits for the fixes to load into the popup.
  run("wait")
}

class QuickFixJobsTest {
  @Test
  fun `show quick fixes opens the popup with the fixes of the problem at the caret, by priority, or says there are none`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    val popup = shell.run("show")
    assertContains(popup, "popup AltEnterPopupEntity: ")
    // Removal, with priority 5, is listed before Keep with a comment.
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
    // Confirm applies the first fix in the list, which removes the val.
    shell.run("key Confirm")
    shell.run("wait")
    // The caret marker and surrounding blank lines are dropped so only the code is compared.
    assertEquals("fun main() {\n  // TODO later\n}", shell.run("text").replace("|", "").trim())
    assertFalse("popup AltEnterPopupEntity" in shell.run("show"))
    // One undo restores the removed line.
    shell.run("undo")
    assertEquals("fun main() {\n  val x = 1\n  // TODO later\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `the preview shows the lines that the fix under the cursor changes, with their context, and the file, until it is hidden`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    // One line of context is kept around each changed line in the preview.
    shell.run("set quickFixes.preview.contextLines 1")
    shell.run("key FocusNext")
    shell.run("wait")
    // Keep with a comment adds a line, shown with "+". The preview runs in its own editor of the
    // file, 5 lines long.
    assertContains(shell.run("show"), " · 1  fun main() { · 2 +  // unused · 3    val x = 1 · Main.kt\nlocal editor of Main.kt: 5 lines\n")
    shell.run("key FocusPrev")
    shell.run("wait")
    // The removal preview marks the deleted line with "-".
    assertContains(shell.run("show"), " · 1  fun main() { · 2 -  val x = 1 · 2  } · Main.kt\n")
    shell.run("key ToggleQuickFixesPreview")
    val hidden = shell.run("show")
    assertContains(hidden, "Keep 'x' with a comment · Click to toggle fix preview · Applying quick-fix…\n")
    // With the preview hidden, its editor is gone.
    assertFalse("local editor" in hidden)
  }

  @Test
  fun `the editors of a preview go with its popup, the user's editor stays`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n  val y = 2\n}\n")
    shell.run("key FocusNext")
    shell.run("wait")
    assertContains(shell.run("show"), "local editor of Main.kt")
    // a popup at the other problem takes the first one's place, and its fix applies
    shell.run("caret 3:7")
    shell.run("key QuickFixes")
    shell.run("wait")
    shell.run("key Confirm")
    shell.run("wait")
    // The first popup's preview editor is disposed with it, while the user's text is still edited
    // by the fix.
    assertFalse("local editor" in shell.run("show"))
    assertEquals("fun main() {\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `a fix with settings shows its dialog first, then applies with them`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    // Selects Keep with a comment, the fix that has settings.
    shell.run("key FocusNext")
    shell.run("key Confirm")
    shell.run("wait")
    assertContains(shell.run("show"), "shows: Keep 'x' with a comment · Keep 'x' with a comment above it · Comment style · ")
    // The first Confirm only opens the dialog. The text is unchanged until the second Confirm.
    assertEquals("fun main() {\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun main() {\n  // unused\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `the comment typed into the dialog's text field goes into the inserted line`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    shell.run("key FocusNext")
    shell.run("key Confirm")
    shell.run("wait")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/dialog.png")
    shell.run("press 45 168")
    // The leading space is part of the typed text, so it is appended to the default "unused".
    shell.run("type  for now")
    shell.run("wait")
    assertContains(shell.run("show"), " · Comment · unused for now · Mark as TODO · ")
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun main() {\n  // unused for now\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `the popup is no narrower than its least width where its fixes' names are short, and a press at its right end applies the fix`() {
    // The println call is never closed, so the fix at the caret adds ")".
    val shell = shellOn("fun main() {\n  println(1\n}\n")
    shell.run("wait")
    shell.run("caret 2:11")
    shell.run("key QuickFixes")
    shell.run("wait")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/qf.png")
    // The press falls on the right end of the popup's row in the rendered frame.
    shell.run("press 190 51")
    shell.run("wait")
    assertEquals("fun main() {\n  println(1)\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `Cancel closes the popup, and so does moving the caret away, after which Confirm applies nothing`() {
    val shell = quickFixesOn("fun main() {\n  val x = 1\n}\n")
    shell.run("key Cancel")
    assertFalse("popup AltEnterPopupEntity" in shell.run("show"))
    shell.run("key QuickFixes")
    shell.run("wait")
    // Moving the caret away closes the popup, just as Cancel does.
    shell.run("caret 1:1")
    assertFalse("popup AltEnterPopupEntity" in shell.run("show"))
    // With no popup, Confirm has no handler and nothing changes.
    assertEquals("no action for Confirm\n", shell.run("key Confirm"))
    assertEquals("fun main() {\n  val x = 1\n}", shell.run("text").replace("|", "").trim())
  }

  @Test
  fun `apply primary fix applies the first fix of the problem selected in the problems view, in one undo step`() {
    val shell = shellOn(threeProblems)
    shell.run("wait")
    shell.run("render ${kotlin.io.path.createTempDirectory().toFile()}/view.png")
    // Three navigation steps select the unused val, as in the problems view tests.
    repeat(3) { shell.run("action editor/next-problem") }
    shell.run("action editor/apply-primary-fix")
    shell.run("wait")
    assertEquals("fun main() {\n  |// TODO fix this\n", shell.run("text").substringBefore("  val x"))
    shell.run("undo")
    // Undo restores the val together with the caret on its name.
    assertContains(shell.run("text"), "  val |unused = 1\n")
  }

  @Test
  fun `the actions of a refactoring apply in one undo step`() {
    val shell = shellOn("fun main() {\n  val a = 1 + 2\n  println(a)\n  println(a * 2)\n}\n")
    shell.run("wait")
    shell.run("caret 2:7")
    shell.run("action editor/inline")
    shell.run("wait")
    // Every use is replaced, and the sum is parenthesised where it is multiplied.
    assertEquals("fun main() {\n  println(1 + 2)\n  println((1 + 2) * 2)\n}", shell.run("text").replace("|", "").trim())
    shell.run("undo")
    // One undo reverts all the inlined uses and the removed declaration.
    assertEquals("fun main() {\n  val a = 1 + 2\n  println(a)\n  println(a * 2)\n}", shell.run("text").replace("|", "").trim())
  }
}
