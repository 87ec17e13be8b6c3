/*
 * Runs rename through a shell editor on A.kt, which declares greet, and B.kt, which calls it
 * twice, and checks the text and the rename UI that show prints. The tests start a rename with the
 * action or by typing at the end of a name, edit inside the input fold, and end it with Confirm,
 * Cancel, a caret move or a non-identifier char. After each, they look at both files and at the
 * undo history. One test renames and moves a file through shell commands and checks the package
 * and import edits.
 */
package fleet.frontend.code.rename

import fleet.frontend.code.withoutMarkupLayers
import fleet.common.document.DocumentEntity
import fleet.frontend.code.CodePlugin
import fleet.frontend.code.rename.ui.OpenRenameSettings
import fleet.frontend.code.shellOn
import fleet.kernel.plugins.findPluginScope
import noria.ui.core.ActionContextCollector
import fleet.shell.Shell
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RenameJobsTest {
  private val a = "fun greet(name: String) = name\n\nfun main() {\n    println(greet(\"x\"))\n}\n"
  private val b = "fun twice() = greet(\"a\") + greet(\"b\")\n"

  /** A.kt and B.kt open, A.kt focused. */
  private fun twoFiles(): Pair<Shell, File> {
    val shell = shellOn(b, "B.kt")
    // DocumentEntity.all().single() needs B.kt to be the only open document, so this runs before
    // A.kt is opened; A.kt goes in the same folder and, opened last, is focused.
    val dir = File(DocumentEntity.all().single().file.path).parentFile
    File(dir, "A.kt").writeText(a)
    shell.run("open ${File(dir, "A.kt")}")
    return shell to dir
  }

  @Test
  fun `confirm renames every occurrence in both files and undo reverts them`() {
    val (shell, dir) = twoFiles()
    shell.run("caret 1:6")
    shell.run("action editor/rename")
    assertEquals("fold 4..9 RenameInputFold (focused): [greet]\npostline below line 1 RenameInfoPostline: Renaming 'greet' · 3 usages\n", shell.run("show").withoutMarkupLayers())
    shell.run("type hello")
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun hello|(name: String) = name\n\nfun main() {\n    println(hello(\"x\"))\n}\n\n", shell.run("text"))
    assertEquals("", shell.run("show").withoutMarkupLayers())
    // One undo reverts the rename in both files: A.kt here, and B.kt once it is opened below.
    shell.run("undo")
    assertEquals("fun |greet(name: String) = name\n\nfun main() {\n    println(greet(\"x\"))\n}\n\n", shell.run("text"))
    shell.run("open ${File(dir, "B.kt")}")
    // The text output marks the caret with | and ends with one newline more than the file.
    assertEquals("|$b\n", shell.run("text"))
  }

  @Test
  fun `the postline's gear opens the rename settings`() {
    val (shell, _) = twoFiles()
    shell.run("caret 1:6")
    shell.run("action editor/rename")
    // The gear's action is called directly, with a fresh action context and the code plugin's
    // scope.
    OpenRenameSettings(ActionContextCollector(), findPluginScope(CodePlugin))()
    shell.run("wait")
    assertTrue(shell.run("show").withoutMarkupLayers().endsWith("opened view: settings LocationAndSettingsKey(key=rename.autoRenameOnTyping, location=LOCAL)\n"))
  }

  @Test
  fun `cancel, or moving the caret away, leaves the text as it was`() {
    val (shell, _) = twoFiles()
    shell.run("caret 4:14")
    shell.run("action editor/rename")
    assertTrue(shell.run("show").withoutMarkupLayers().contains("Renaming 'greet' · 2 usages"))
    shell.run("type hello")
    shell.run("key Cancel")
    shell.run("wait")
    assertEquals("", shell.run("show").withoutMarkupLayers())
    assertEquals("fun greet(name: String) = name\n\nfun main() {\n    println(|greet(\"x\"))\n}\n\n", shell.run("text"))
    // Text typed in the fold and then canceled leaves nothing in the undo history.
    assertEquals("nothing to undo\n", shell.run("undo"))
    shell.run("action editor/rename")
    shell.run("caret 1:1")
    shell.run("wait")
    assertEquals("", shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `typing at the end of a name just navigated to starts an auto rename that the next non-identifier char confirms`() {
    val (shell, dir) = twoFiles()
    shell.run("caret 4:18")
    // With auto rename still off, typing s just inserts it into the name.
    shell.run("type s")
    assertEquals("fun greet(name: String) = name\n\nfun main() {\n    println(greets|(\"x\"))\n}\n\n", shell.run("text"))
    shell.run("set rename.autoRenameOnTyping true")
    shell.run("undo")
    shell.run("caret 4:18")
    shell.run("type s")
    assertEquals("fold 57..62 RenameInputFold (focused): greets|\npostline below line 4 RenameInfoPostline: Auto renaming 'greet' · 2 usages\n", shell.run("show").withoutMarkupLayers())
    // A space is not an identifier char, so it confirms the rename in both files and is itself
    // inserted after greets.
    shell.run("type  ")
    shell.run("wait")
    assertEquals("fun greets(name: String) = name\n\nfun main() {\n    println(greets |(\"x\"))\n}\n\n", shell.run("text"))
    shell.run("open ${File(dir, "B.kt")}")
    assertEquals("|fun twice() = greets(\"a\") + greets(\"b\")\n\n", shell.run("text"))
  }

  @Test
  fun `without preselection typing goes in at the caret`() {
    val (shell, _) = twoFiles()
    shell.run("set rename.selectOnRename false")
    shell.run("caret 1:7")
    shell.run("action editor/rename")
    assertTrue(shell.run("show").withoutMarkupLayers().startsWith("fold 4..9 RenameInputFold (focused): gr|eet\n"))
    shell.run("type X")
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("fun grX|eet(name: String) = name\n\nfun main() {\n    println(grXeet(\"x\"))\n}\n\n", shell.run("text"))
  }

  @Test
  fun `R5 renaming a file renames its class, moving it follows its package in the imports, a move to its own folder edits nothing`() {
    val shell = shellOn("package a\n\nclass Foo\n", "Foo.kt")
    val dir = File(DocumentEntity.all().single().file.path).parentFile
    File(dir, "Use.kt").writeText("import a.Foo\n\nval foo = Foo()\n")
    shell.run("open $dir/Use.kt")
    // Renaming Foo.kt to Bar.kt renames class Foo too, so the import and the call in Use.kt change
    // with it.
    assertEquals("renamed $dir/Foo.kt to Bar.kt; edited: Bar.kt, Use.kt\n", shell.run("rename-file $dir/Foo.kt Bar.kt"))
    assertEquals("moved $dir/Bar.kt to $dir/b/c; edited: Bar.kt, Use.kt\n", shell.run("move-file $dir/Bar.kt $dir/b/c"))
    assertEquals("|import b.c.Bar\n\nval foo = Bar()\n\n", shell.run("text"))
    shell.run("open $dir/b/c/Bar.kt")
    assertEquals("|package b.c\n\nclass Bar\n\n", shell.run("text"))
    assertEquals("moved $dir/b/c/Bar.kt to $dir/b/c; edited: none\n", shell.run("move-file $dir/b/c/Bar.kt $dir/b/c"))
  }

  @Test
  fun `no rename where the caret is on no name or on a name that the open files do not declare`() {
    val shell = shellOn("fun main() {\n    println(1)\n}\n")
    // Column 11 is just past main's closing paren, on no name.
    shell.run("caret 1:11")
    assertEquals("editor/rename does not apply here\n", shell.run("action editor/rename"))
    shell.run("caret 2:6")
    // println is a name, but not one the open file declares, so the action starts nothing and the
    // text stays as it was.
    shell.run("action editor/rename")
    assertEquals("", shell.run("show").withoutMarkupLayers())
    assertFalse(shell.run("text").contains("["))
  }
}
