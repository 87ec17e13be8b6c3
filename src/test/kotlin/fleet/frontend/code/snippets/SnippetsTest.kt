/*
 * Registers TextMate-style snippets for Kotlin from JSON files or providers, expands them in a
 * shell editor by a prefix and Tab, and checks the text, caret and placeholder highlights printed.
 * The shell helper sets up Greeter.kt with three snippets, two sharing the prefix log, so Tab
 * there opens a popup to choose from. Later tests walk placeholders with FocusNext and FocusPrev,
 * end snippets by the final placeholder, an action or undo, and call the parser, renderer and JSON
 * reader directly.
 */
package fleet.frontend.code.snippets

import fleet.api.workspace.document.LanguageId
import fleet.frontend.code.shellOn
import fleet.frontend.code.withoutMarkupLayers
import fleet.shell.Shell
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SnippetsTest {
  /**
   * Raw strings cannot escape $, so ${'$'} writes a literal dollar: the fun snippet holds
   * placeholders 1 and 2, the TM_FILENAME variable and the final $0.
   */
  private val snippetsJson = """[
    {"prefixes": ["fun"], "body": "fun ${'$'}{1:name}(${'$'}{2:args}) {\n\t// in ${'$'}TM_FILENAME\n\t${'$'}0\n}", "key": "fun", "description": "function"},
    {"prefixes": ["log"], "body": "println(\"${'$'}{1:message}\")", "key": "log-println"},
    {"prefixes": ["log"], "body": "System.err.println(${'$'}1)${'$'}0", "key": "log-err", "description": "to stderr"}
  ]"""

  private fun shell(text: String = "class Greeter {\n    \n}\n"): Shell = shellOn(text, "Greeter.kt").apply {
    val file = createTempDirectory().resolve("snippets.json").toFile().apply { writeText(snippetsJson) }
    assertEquals("registered 3 snippets for kotlin\n", run("snippets $file"))
    run("caret 2:5")
    // completion's popup, which the typing here would open, could take the keys: it is put off
    run("set completion.autoPopupDelay 60000")
  }

  @Test
  fun `Tab after a prefix inserts its snippet with the first placeholder selected`() {
    val shell = shell()
    shell.run("type fun")
    shell.run("key Tab")
    assertEquals("class Greeter {\n    fun name|(args) {\n        // in Greeter.kt\n        \n    }\n}\n\n", shell.run("text"))
    assertContains(shell.run("show"), "highlight 24-28 \"name\" snippetSelected CurrentPlaceholder")
  }

  @Test
  fun `a shared prefix opens the snippet popup, Tab inserts the selected one, Cancel closes it`() {
    val shell = shell()
    shell.run("type log")
    shell.run("key Tab")
    assertContains(shell.run("show"), "snippets=[SnippetWithPrefix(snippet=SnippetDescriptor(body=println(")
    assertTrue(shell.run("render ${createTempDirectory().toFile()}/popup.png").startsWith("rendered"))
    shell.run("key Tab")
    assertEquals("class Greeter {\n    println(\"message|\")\n}\n\n", shell.run("text"))
    assertFalse("popup" in shell.run("show"))
    // The println snippet has only placeholder 1, so FocusNext reaches the implicit final one and
    // ends it before log is typed again.
    shell.run("key FocusNext")
    shell.run("type \\n    log")
    shell.run("key Tab")
    assertContains(shell.run("show"), "popup SnippetPopupEntity")
    shell.run("key Cancel")
    assertFalse("popup" in shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `in the snippet popup FocusNext moves the cursor, and Confirm inserts the snippet under it`() {
    val shell = shell()
    shell.run("type log")
    shell.run("key Tab")
    shell.run("key FocusNext")
    // FocusNext moved the popup's cursor to the second log entry, the one to stderr, whose empty
    // $1 takes the caret once it is inserted.
    shell.run("key Confirm")
    shell.run("wait")
    assertEquals("class Greeter {\n    System.err.println(|)\n}\n\n", shell.run("text"))
  }

  @Test
  fun `placeholders are visited in order, the last one ends the snippet, and undo past the insertion ends it too`() {
    val shell = shell()
    shell.run("type fun")
    shell.run("key Tab")
    shell.run("type greet")
    shell.run("key FocusNext")
    shell.run("type n: Int")
    shell.run("key FocusPrev")
    assertContains(shell.run("show"), "highlight 24-29 \"greet\" snippetSelected CurrentPlaceholder")
    shell.run("key FocusNext")
    // From placeholder 1 the first FocusNext goes to args and this second one reaches $0 on the
    // body's empty line, which ends the snippet.
    shell.run("key FocusNext")
    assertEquals("class Greeter {\n    fun greet(n: Int) {\n        // in Greeter.kt\n        |\n    }\n}\n\n", shell.run("text"))
    assertEquals("", shell.run("show").withoutMarkupLayers())

    val finished = shell()
    finished.run("type fun")
    finished.run("key Tab")
    finished.run("action editor/finish-snippet")
    assertEquals("", finished.run("show").withoutMarkupLayers())

    val undone = shell()
    undone.run("type fun")
    undone.run("key Tab")
    undone.run("type x")
    // The first undo takes back only the typed x and keeps the snippet; the second takes back the
    // insertion itself and ends it.
    undone.run("undo")
    assertContains(undone.run("show"), "CurrentPlaceholder")
    undone.run("undo")
    assertEquals("", undone.run("show").withoutMarkupLayers())
    assertEquals("class Greeter {\n    fun|\n}\n\n", undone.run("text"))
  }

  @Test
  fun `S4 a provider's snippets insert by prefix, and a provider without snippets leaves Tab to others`() {
    val shell = shell()
    val dir = createTempDirectory().toFile()
    java.io.File(dir, "none.json").writeText("[]")
    java.io.File(dir, "todo.json").writeText("[{\"prefixes\": [\"todo\"], \"body\": \"// TODO(\${1:who}): \$0\", \"key\": \"todo\"}]")
    shell.run("snippets-provider $dir/none.json")
    shell.run("type todo")
    assertEquals("no action for Tab\n", shell.run("key Tab"))
    shell.run("snippets-provider $dir/todo.json")
    shell.run("key Tab")
    assertEquals("class Greeter {\n    // TODO(who|): \n}\n\n", shell.run("text"))
  }

  @Test
  fun `an empty placeholder shows as an inlay, drawn by its renderer, until it gets text`() {
    val shell = shell()
    // Registered straight through the plugins, this snippet's $1 has no default, so it starts
    // empty.
    shell.otherPlugins.snippets(LanguageId("kotlin"), listOf(SnippetWithPrefix(SnippetDescriptor("System.err.println(\$1)\$0", "err", null), "err")))
    shell.run("type err")
    shell.run("key Tab")
    val shown = shell.run("show").withoutMarkupLayers()
    assertContains(shown, "highlight 39-39 \"\" snippetSelected CurrentPlaceholder")
    assertContains(shown, "inlay 39 EmptyPlaceholder")
    assertContains(shell.run("render ${createTempDirectory().toFile()}/i.png"), "drew inlay EmptyPlaceholder at 39")
    shell.run("type x")
    assertFalse("inlay" in shell.run("show").withoutMarkupLayers())
  }

  @Test
  fun `a prefix inside a word does not match, and nested lines take the depth of their brackets`() {
    val shell = shell()
    shell.run("type xlog")
    assertEquals("no action for Tab\n", shell.run("key Tab"))
    val nested = shellOn("fun f() {\n    if (x) {\n        \n    }\n}\n").apply {
      val file = createTempDirectory().resolve("s.json").toFile()
      file.writeText("""[{"prefixes": ["wh"], "body": "while (${'$'}1) {\nstep()\n}${'$'}0", "key": "while", "description": null}]""")
      run("snippets $file")
      run("caret 3:9")
      // completion's popup (when, while) would take the Tab: it is put off here
      run("set completion.autoPopupDelay 60000")
    }
    nested.run("type wh")
    nested.run("key Tab")
    // The body's lines take the caret line's 8 spaces, and step() gets 4 more inside the while's
    // brace.
    assertEquals("fun f() {\n    if (x) {\n        while (|) {\n            step()\n        }\n    }\n}\n\n", nested.run("text"))
  }

  @Test
  fun `rendering orders placeholders with the final one last, repeats defaults, and ends with an implicit final one`() {
    // In this Kotlin string $2 is no template, since a digit cannot start a name, and \\$1 gives
    // the parser an escaped dollar, which renders as the literal $1.
    val rendered = parseTextmateSnippet("\${2:b} \${1|x,y|} $2 \\$1").render()
    assertEquals("b x b $1", rendered.text)
    assertEquals(listOf(1, 2, 0), rendered.indices)
    // Ranges are inclusive: in "b x b $1" placeholder 2 covers indexes 0 and 4, placeholder 1 the
    // x at 2, and the implicit final one is empty at 8, the text's length.
    assertEquals(listOf(2 to 0..0, 1 to 2..2, 2 to 4..4, 0 to (8 until 8)), rendered.placeholders)
    assertEquals(mapOf(1 to listOf("x", "y")), rendered.choices)
    val withVariables = parseTextmateSnippet("\${UNKNOWN:fallback} \$NAME \${TM_FILENAME}")
    withVariables.resolveVariables(object : VariableResolver {
      override fun resolve(variable: Variable): String? = if (variable.name == "TM_FILENAME") "A.kt" else null
    })
    // UNKNOWN resolves to null and falls back to its default, NAME has no default and renders as
    // its name, and TM_FILENAME takes the resolver's value.
    assertEquals("fallback NAME A.kt", withVariables.render().text)
  }

  @Test
  fun `snippet files give one entry per prefix, and random numbers have six digits`() {
    val read = readSnippetsFromJson("""[{"prefixes": ["a", "b"], "body": "x", "key": "k"}]""".toByteArray())
    assertEquals(listOf("a", "b"), read.map { it.prefix })
    assertEquals(SnippetDescriptor("x", "k", null), read.first().snippet)
    val shell = shell()
    shell.otherPlugins.snippets(LanguageId("kotlin"), listOf(SnippetWithPrefix(SnippetDescriptor(List(20) { "\$RANDOM" }.joinToString("-"), "r", null), "rnd")))
    shell.run("type rnd")
    shell.run("key Tab")
    // Each of the 20 $RANDOM becomes six digits, between the line's 4-space indent and the caret.
    assertTrue(Regex("    \\d{6}(-\\d{6}){19}\\|").containsMatchIn(shell.run("text")))
  }
}
