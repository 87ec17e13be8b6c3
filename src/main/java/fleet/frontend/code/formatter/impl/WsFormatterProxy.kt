/*
 * Formatter that sends formatting of a single document to a WsFormatterApi service, using the
 * formatter id from its descriptor. It accepts only the document it was built for, matched by uid.
 */
package fleet.frontend.code.formatter.impl

import fleet.api.FileDescriptor
import fleet.common.code.formatter.Formatter
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.topology.all
import fleet.frontend.code.formatter.api.reformatLogger
import fleet.kernel.withEntities
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormattingResult
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.rpc.client.durable
import fleet.util.singleOrNullOrThrow

internal class WsFormatterProxy(
  val descriptor: FormatterDescriptor,
  val targetDocument: DocumentEntity,
) : Formatter {

  override suspend fun formatDocument(document: DocumentEntity): FormattingResult {
    // Calling it with any other document throws IllegalArgumentException.
    require(document.uid == targetDocument.uid)
    val service = all(WsFormatterApi).singleOrNullOrThrow()

    // With no service found, a failure result is returned instead of throwing.
    if (service == null) {
      reformatLogger.warn { "Could not find WsFormatterService" }
      return FormattingResult.InvocationFailure("Could not find WsFormatterService")
    }

    // document.location must be a FileDescriptor, otherwise the cast throws; the service's result
    // is returned unchanged.
    return withEntities(service.provider){
      durable {
        service.api.formatFile(
          formatterId = descriptor.id,
          file = document.location as FileDescriptor,
        )
      }
    }
  }

  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean =
    document.uid == targetDocument.uid

  /**
   * Depends only on the descriptor, not on the given document.
   */
  override fun requiresSmartMode(document: DocumentEntity): Boolean = descriptor.requiresSmartMode
}
