/*
 * Runs an inline refactoring at the editor's primary caret. It uses the first document service
 * whose InlineApi says it can inline at the caret offset, and shows an error hint when none can.
 * It then fetches candidate expressions and inline responses for the current selection, retrying
 * the response request. If every response carries an error, it shows those errors joined.
 * Otherwise it takes the single response, or one picked through chooseResultToApply, and runs that
 * response's change actions as a quick fix named "Inline".
 */
package fleet.frontend.code.extract

import andel.text.intersectsNonStrict
import com.jetbrains.rhizomedb.Entity
import fleet.common.document.EditorEntity
import fleet.common.document.SourcePosition
import fleet.common.document.SymbolLocation
import fleet.common.services.documentServices
import fleet.frontend.code.daemon.ui.runQuickFixActions
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.protocol.code.extract.InlineApi
import fleet.rpc.core.retry

suspend fun inline(editor: EditorEntity, pluginScope: PluginScope) {
  withEntities(editor) {
    val services = documentServices(InlineApi, editor)
    val service =
      services.firstOrNull {
        it.api.canInline(
          SourcePosition(editor.document, editor.multiCaret.primaryCaret.offset)
        )
      }?.api

    if (service == null) {
      createErrorHint(editor, "Inline is not available")
    }
    else {
      val sourceLocation = SymbolLocation(editor.document) { editor.multiCaret.primaryCaret.selection }
      val expressions = service.getExpressions(sourceLocation)
      val inlineResponses = retry { inlineResponses(editor, service, sourceLocation) }
      val errorMsgs = errorsFromResponses(inlineResponses)
      // every response failed: show the collected errors instead of applying anything
      if (errorMsgs.all { it != null }) {
        createErrorHint(editor, errorMsgs.filterNotNull().joinToString("\n"))
      }
      else {
        val responseToApply =
          if (inlineResponses.size == 1) {
            inlineResponses[0]
          }
          else {
            chooseResultToApply(
              inlineResponses, editor, pluginScope,
              expressions,
              expressions.singleOrNull {
                it.targetRange.intersectsNonStrict(sourceLocation.targetRange)
              },
              0)
          }
        runQuickFixActions(responseToApply.changesToApply.actions, editor, pluginScope, actionName = "Inline")
      }
    }
  }
}
