/*
 * Wraps one document in a range formatter that delegates to a workspace formatting service reached
 * over RPC. formatRanges finds the single registered WsFormatterApi, rebases each captured range
 * against the document's current text, and sends them with the descriptor id and document
 * location. The service's result is returned as is. When no service is registered, an
 * InvocationFailure is returned instead of throwing.
 */
package fleet.frontend.code.formatter.impl

import andel.operation.CapturedTextRange
import andel.operation.rebase

import fleet.api.SourceRange
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.location
import fleet.common.topology.all
import fleet.frontend.code.formatter.api.reformatLogger
import fleet.kernel.withEntities
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormattingResult
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.rpc.client.durable
import fleet.util.singleOrNullOrThrow

class WsRangeFormatterProxy(val descriptor: FormatterDescriptor, val targetDocument: DocumentEntity) : RangeFormatter() {
  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean {
    // Documents are matched by uid, so only the bound target document qualifies.
    return document.uid == targetDocument.uid
  }

  override fun requiresSmartMode(document: DocumentEntity): Boolean {
    return descriptor.requiresSmartMode
  }

  override suspend fun formatRanges(
    document: DocumentEntity,
    ranges: List<CapturedTextRange>,
  ): FormattingResult {
    // Throws IllegalArgumentException for any other document, so callers should check
    // mayFormatDocument first.
    require(document.uid == targetDocument.uid)

    // Throws if more than one formatter service is registered
    val wsFormatter = all(WsFormatterApi).singleOrNullOrThrow() ?: run {
      reformatLogger.warn { "Could not find WsFormatterService" }
      return FormattingResult.InvocationFailure("Could not find WsFormatterService")
    }

    return withEntities(wsFormatter.provider) {
      durable {
        val documentLocation = document.location
        // Each range is rebased on the document as it is now, then paired with its file, before
        // being sent.
        val rebasedRanges = ranges.map { range ->
          SourceRange(documentLocation.file, range.rebase(document.asDocument()))
        }

        wsFormatter.api.formatRanges(descriptor.id, documentLocation, rebasedRanges)
      }
    }
  }
}
