/*
 * The backend side of inline as Inline.kt uses it: the ways to inline the variable at the caret,
 * their errors, and the chooser that lets the user pick one way when there are several.
 */
package fleet.frontend.code.extract

import fleet.api.SymbolLocation
import fleet.common.document.EditorEntity
import fleet.common.util.rebase
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.extract.InlineResponse
import kotlinx.coroutines.CancellationException

/** The ways to inline the variable at [sourceLocation], moved onto the current text of the editor's document. */
internal suspend fun inlineResponses(editor: EditorEntity, service: InlineApi, sourceLocation: SymbolLocation): List<InlineResponse> =
  service.inline(sourceLocation.rebase())

/** The error of each response, null where it applies. */
internal fun errorsFromResponses(responses: List<InlineResponse>): List<String?> = responses.map { it.error }

/**
 * Lets the user pick one of the responses that apply, in a list whose item at [defaultIndex] comes
 * first; while an item is current, the usages it inlines are highlighted: [selectedExpression]
 * alone for a response that inlines only the usage at the caret, else all [expressions].
 */
internal suspend fun chooseResultToApply(
  responses: List<InlineResponse>,
  editor: EditorEntity,
  pluginScope: PluginScope,
  expressions: List<SymbolLocation>,
  selectedExpression: SymbolLocation?,
  defaultIndex: Int,
): InlineResponse {
  val applicable = responses.filter { it.error == null }
  val titles = applicable.map { it.presentableText }
  val chosen = choose(StringChooserPopupEntity, editor, titles, "Inline", showAsList = true, defaultIndex) {
    it[StringChooserPopupEntity.ResponseToExpressionAttr] = applicable.associate { response ->
      response.presentableText to (if (response.thisUsageOnly) listOfNotNull(selectedExpression) else expressions)
    }
  } ?: throw CancellationException("the inline chooser closed without a pick")
  return applicable.first { it.presentableText == chosen }
}
