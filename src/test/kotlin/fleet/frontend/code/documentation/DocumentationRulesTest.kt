/*
 * Checks three rules that the documentation features depend on. The first is which popup type
 * carries the problems when a symbol has no comment. The second is how fetchRemoteDocumentation
 * picks among several services, and the third is that the expression-type popup closes when the
 * caret moves. The popup tests go through the shell, while the service test calls
 * fetchRemoteDocumentation directly with hand-made DocumentationApi services.
 */
package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.common.topology.Service
import fleet.common.topology.ServiceProviderEntity.Companion.newProvider
import fleet.frontend.code.shellOn
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class DocumentationRulesTest {
  @Test
  fun `where the symbol has no comment, the popup shows the problems at the caret alone, and so does the hover tooltip`() {
    val shell = shellOn("fun main() {\n  val x = 1\n}\n")
    shell.run("wait")
    // Hovering gives a DocumentationTooltipEntity and the action gives a DocumentationPopupEntity,
    // both with the same problem text.
    shell.run("hover 2:7")
    val tooltip = shell.run("show")
    assertContains(tooltip, "popup DocumentationTooltipEntity: ")
    assertContains(tooltip, "  shows: Variable 'x' is never used · Remove variable 'x' · All fixes… · QuickFixes\n")
    shell.run("caret 2:7")
    shell.run("action editor/show-documentation")
    val popup = shell.run("show")
    assertContains(popup, "popup DocumentationPopupEntity: ")
    assertContains(popup, "  shows: Variable 'x' is never used · Remove variable 'x' · All fixes… · QuickFixes\n")
  }

  @Test
  fun `the remote documentation is the first service's whose text is not blank`() {
    // shellOn opens exactly one document, which the single() call below requires.
    shellOn("fun main() {}\n")
    // Each service answers every position with the given text, or with no Documentation when text
    // is null; each one gets its own provider, created in a transaction.
    fun service(text: String?) = Service<DocumentationApi>(object : DocumentationApi {
      override suspend fun getDocumentation(position: SourcePosition) = text?.let { Documentation(it) }
    }, ChangeScope.transact { newProvider("remote") })
    val position = SourcePosition(DocumentEntity.all().single(), 0)
    // The null answer and the blank " " are skipped, so the result is 'second' even though 'third'
    // would also be usable.
    val found = runBlocking { fetchRemoteDocumentation(listOf(service(null), service(" "), service("second"), service("third")), position) }
    assertEquals("second", found?.text)
    // An empty string counts as blank too, and with no other service left the result is null.
    assertEquals(null, runBlocking { fetchRemoteDocumentation(listOf(service("")), position) })
  }

  @Test
  fun `the expression type popup goes when the caret leaves it, and the next call asks at the new place`() {
    val shell = shellOn("fun f(a: Int, b: String) = b + a\n")
    // 1:32 is on the trailing a, so Int is the innermost of two expressions: a, then b + a.
    shell.run("caret 1:32")
    shell.run("action editor/show-expression-type")
    assertContains(shell.run("show"), "  shows: Int · 1/2\n")
    // Moving to b closes the popup after the wait; the next call starts again at the new innermost
    // expression, 1 of 2.
    shell.run("caret 1:28")
    shell.run("wait")
    assertFalse(shell.run("show").contains("popup "))
    shell.run("action editor/show-expression-type")
    assertContains(shell.run("show"), "  shows: String · 1/2\n")
  }
}
