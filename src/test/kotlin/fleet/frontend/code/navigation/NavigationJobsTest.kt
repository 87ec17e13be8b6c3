/*
 * Checks navigation through the shell on twoFiles: a Greeter interface with its Hello
 * implementation, and a main that calls greet through a Greeter-typed val. The tests cover go to
 * definition, ctrl-click and alt-click, find usages and its scope buttons, type definition, super,
 * implementations and declarations found by a shell command. They also cover the nothing-found and
 * no-smart-mode messages. A single target opens a view on it, while several fill a places list
 * whose selected item Confirm opens.
 */
package fleet.frontend.code.navigation

import fleet.frontend.code.withoutMarkupLayers
import fleet.common.smartMode.SmartMode
import fleet.common.smartMode.SmartModeState
import fleet.shell.Shell
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Two files that use each other, both open; Main.kt has the focus. */
internal fun twoFiles(): Pair<Shell, File> {
  val dir = createTempDirectory().toFile()
  File(dir, "Greeter.kt").writeText(
    "interface Greeter {\n    fun greet(name: String): String\n}\n\nopen class Polite\n\n" +
      "class Hello(val prefix: String) : Polite(), Greeter {\n    override fun greet(name: String): String = prefix + name\n}\n")
  File(dir, "Main.kt").writeText("fun main() {\n    val greeter: Greeter = Hello(\"Hi \")\n    println(greeter.greet(\"you\"))\n    greeter.greet(\"me\")\n}\n")
  return Shell().apply { run("open $dir/Greeter.kt"); run("open $dir/Main.kt") } to dir
}

class NavigationJobsTest {
  @Test
  fun `go to definition and ctrl-click move the caret to the declaration in the other file, which gets the focus`() {
    val (shell, dir) = twoFiles()
    // 3:22 is inside greet in greeter.greet("you"); its declaration is the interface's, at
    // Greeter.kt 2:9.
    shell.run("caret 3:22")
    shell.run("key GoToDefinition")
    assertTrue(shell.run("text").startsWith("interface Greeter {\n    fun |greet(name: String)"))
    assertEquals("opened view: editor Greeter.kt:2:9\n", shell.run("show").withoutMarkupLayers())
    shell.run("open $dir/Main.kt")
    // 2:30 is inside Hello, whose class name starts at Greeter.kt 7:7.
    shell.run("click 2:30 ctrl")
    assertTrue(shell.run("show").withoutMarkupLayers().endsWith("opened view: editor Greeter.kt:7:7\n"))
  }

  @Test
  fun `alt-click is passed on and only moves the caret`() {
    val (shell, _) = twoFiles()
    // Alt-click opens nothing and only moves the caret to 3:22, between the g and the r.
    shell.run("click 3:22 alt")
    assertEquals("", shell.run("show").withoutMarkupLayers())
    assertTrue(shell.run("text").contains("greeter.g|reet(\"you\")"))
  }

  @Test
  fun `find usages lists the occurrences as places, and Enter goes to the selected one`() {
    val (shell, _) = twoFiles()
    // The override in Hello is listed together with the two calls, and the first item is selected.
    shell.run("caret 3:22")
    shell.run("key FindUsages")
    assertEquals(
      "places: Usages of 'greet' [scope: Workspace; scopes: Workspace, Current File]\n" +
        "  > Greeter.kt:8:18 override fun greet(name: String): String = prefix + name\n" +
        "    Main.kt:3:21 println(greeter.greet(\"you\"))\n" +
        "    Main.kt:4:13 greeter.greet(\"me\")\n", shell.run("show").withoutMarkupLayers())
    shell.run("key FocusNext")
    shell.run("key FocusNext")
    shell.run("key Confirm")
    assertTrue(shell.run("text").contains("\n    greeter.|greet(\"me\")"))
  }

  @Test
  fun `go to type definition goes to the class of the declared type`() {
    val (shell, _) = twoFiles()
    // 3:14 is on the val greeter, declared as Greeter, whose interface name starts at 1:11.
    shell.run("caret 3:14")
    shell.run("key GoToTypeDefinition")
    assertEquals("opened view: editor Greeter.kt:1:11\n", shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `go to super lists the supertypes, go to implementations goes to the one implementing class`() {
    val (shell, _) = twoFiles()
    // Hello has two supertypes, so a places list appears.
    shell.run("caret 2:30")
    shell.run("key GoToSuper")
    assertEquals("places: Super of 'Hello'\n  > Greeter.kt:1:11 interface Greeter {\n    Greeter.kt:5:12 open class Polite\n", shell.run("show").withoutMarkupLayers())
    // Confirm opens the selected Greeter; there GoToImplementations has one answer, Hello, and
    // opens it directly.
    shell.run("key Confirm")
    shell.run("key GoToImplementations")
    assertTrue(shell.run("show").withoutMarkupLayers().contains("opened view: editor Greeter.kt:7:7\n"))
  }

  @Test
  fun `choosing another search scope in the places view searches again in it`() {
    val (shell, _) = twoFiles()
    shell.run("caret 3:22")
    shell.run("key FindUsages")
    shell.run("render ${createTempDirectory()}/places.png")
    // the view's scope buttons, 120 wide and 24 high, stand under its 24 high title, inside the 8 margin
    shell.run("press 188 44")
    // Current File keeps only the two calls in Main.kt.
    assertEquals(
      "places: Usages of 'greet' [scope: Current File; scopes: Workspace, Current File]\n" +
        "  > Main.kt:3:21 println(greeter.greet(\"you\"))\n    Main.kt:4:13 greeter.greet(\"me\")\n", shell.run("show").withoutMarkupLayers())
    // x 68 lies in the first button, 8-128, which is Workspace; the press at 188 above lay in the
    // second, 128-248, and y 44 falls in 32-56, just below the title, both times.
    shell.run("press 68 44")
    assertTrue(shell.run("show").withoutMarkupLayers().contains("[scope: Workspace;"))
  }

  @Test
  fun `N8 the declarations that another plugin found are shown as places, one is gone to, none is told`() {
    val (shell, dir) = twoFiles()
    // Other.kt adds a second greet in a class that does not implement Greeter.
    File(dir, "Other.kt").writeText("class Other : Polite() {\n    fun greet(name: String) = name\n}\n")
    shell.run("open $dir/Other.kt")
    assertEquals("declarations of greet: 2\n", shell.run("goto-declarations greet"))
    assertEquals("places: Declarations of 'greet'\n  > Greeter.kt:2:9 fun greet(name: String): String\n    Other.kt:2:9 fun greet(name: String) = name\n",
                 shell.run("show").withoutMarkupLayers())
    // Polite has one declaration, so no list appears and the caret goes straight to it.
    shell.run("goto-declarations Polite")
    assertTrue(shell.run("text").startsWith("interface Greeter {\n    fun greet(name: String): String\n}\n\nopen class |Polite\n"))
    // With no declaration found, a Navigation notification says so.
    shell.run("goto-declarations nothing")
    assertTrue(shell.run("show").contains("notification [Navigation] Declarations of 'nothing': Nothing found\n"))
  }

  @Test
  fun `nothing at the caret is told, and without smart mode the dialog asks for it`() {
    val (shell, _) = twoFiles()
    // 1:12 is the opening brace of main, which names nothing.
    shell.run("caret 1:12")
    shell.run("key GoToDefinition")
    assertEquals("notification [Navigation] Definition of 'the caret': Nothing found\n", shell.run("show").withoutMarkupLayers())
    // With smart mode stopped, GoToSuper asks for smart mode in a dialog instead of searching.
    SmartMode.state.value = SmartModeState.STOPPED
    shell.run("key GoToSuper")
    assertEquals("dialog: This action needs smart mode (smart mode can be turned on)\n", shell.run("show").withoutMarkupLayers())
  }
}
