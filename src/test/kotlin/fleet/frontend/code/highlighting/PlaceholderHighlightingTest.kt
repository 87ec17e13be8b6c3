/*
 * Checks that <#label#> placeholders are highlighted and folded, that a fold opened by a click
 * stays open after later edits, and that typing a new placeholder gives it its own fold.
 */
package fleet.frontend.code.highlighting

import fleet.frontend.code.shellOn
import fleet.frontend.code.withoutMarkupLayers
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class PlaceholderHighlightingTest {
  @Test
  fun `text placeholders are highlighted and folded, and a fold expanded by hand stays expanded`() {
    val shell = shellOn("fun main() {\n    val x = <#value#>\n    call(<#first#>)\n}\n")
    shell.run("wait")
    assertEquals("""
      highlight 25-34 "<#value#>" snippet PlaceholderHighlight
      highlight 44-53 "<#first#>" snippet PlaceholderHighlight
      fold 25..34 PlaceholderFold: PlaceholderFold(label=value)
      fold 44..53 PlaceholderFold: PlaceholderFold(label=first)
      """.trimIndent() + "\n", shell.run("show").withoutMarkupLayers())
    // 2:13 is offset 25, the start of the first fold.
    assertEquals("expanded the fold at 25\n", shell.run("click 2:13"))
    shell.run("caret 4:1")
    shell.run("type val y = <#z#>\\n")
    val shown = shell.run("show").withoutMarkupLayers()
    assertContains(shown, "highlight 25-34 \"<#value#>\" snippet PlaceholderHighlight")
    assertContains(shown, "fold 63..68 PlaceholderFold: PlaceholderFold(label=z)")
    assertFalse("fold 25..34" in shown)
  }
}
