package fleet.frontend.code.highlighting

import fleet.frontend.code.shellOn
import fleet.frontend.code.withoutMarkupLayers
import fleet.shell.Shell
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PlaceholderHighlightingTest {
  /** What `show` prints once [done] holds for it, or after 3 s. */
  private fun Shell.showUntil(done: (String) -> Boolean): String {
    repeat(30) { run("show").withoutMarkupLayers().let { if (done(it)) return it }; run("wait") }
    return run("show").withoutMarkupLayers()
  }

  @Test
  fun `text placeholders are highlighted and folded, and a fold expanded by hand stays expanded`() {
    val shell = shellOn("fun main() {\n    val x = <#value#>\n    call(<#first#>)\n}\n")
    assertEquals("""
      highlight 25-34 "<#value#>" snippet PlaceholderHighlight
      highlight 44-53 "<#first#>" snippet PlaceholderHighlight
      fold 25..34 PlaceholderFold: PlaceholderFold(label=value)
      fold 44..53 PlaceholderFold: PlaceholderFold(label=first)
      """.trimIndent() + "\n", shell.showUntil { "fold 44" in it })
    assertEquals("expanded the fold at 25\n", shell.run("click 2:13"))
    shell.run("caret 4:1")
    shell.run("type val y = <#z#>\\n")
    val shown = shell.showUntil { "<#z#>" in it }
    assertContains(shown, "highlight 25-34 \"<#value#>\" snippet PlaceholderHighlight")
    assertContains(shown, "fold 63..68 PlaceholderFold: PlaceholderFold(label=z)")
    assertFalse("fold 25..34" in shown)
  }
}
