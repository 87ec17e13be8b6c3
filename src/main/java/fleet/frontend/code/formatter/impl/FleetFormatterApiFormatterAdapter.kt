/*
 * Adapts a FormatterApi service found among a document's services to the RangeFormatter contract.
 * Both mayFormatDocument and formatRanges call pickFirstFormatterService, so each call repeats the
 * service lookup and its wait. formatRanges sends the rebased ranges to the chosen service inside
 * withEntities for its provider and a durable block. It then wraps the returned operation, or its
 * absence, in a FormattingResult.
 */
package fleet.frontend.code.formatter.impl

import andel.operation.CapturedTextRange
import andel.operation.rebase
import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.asDocument
import fleet.common.document.location
import fleet.common.document.locationFileAddress
import fleet.common.services.documentServices
import fleet.common.topology.Service
import fleet.common.topology.fullPresentableName
import fleet.frontend.code.formatter.api.reformatLogger
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.formatter.FormattingResult
import fleet.rpc.client.durable

object FleetFormatterApiFormatterAdapter : RangeFormatter() {
  override suspend fun mayFormatDocument(document: DocumentEntity): Boolean {
    return pickFirstFormatterService(document) != null
  }

  override fun requiresSmartMode(document: DocumentEntity): Boolean = true

  override suspend fun formatRanges(document: DocumentEntity, ranges: List<CapturedTextRange>): FormattingResult {
    val formatterService = pickFirstFormatterService(document)  // iterate all service and pick first one that canFormat(document.location)
    if (reformatLogger.isTraceEnabled) {
      reformatLogger.trace("reformatWithFormatterApi# found this FormatterService $formatterService")
    }
    // Having no usable service is reported as CouldNotBeInvoked, distinct from a failed call
    // below.
    if (formatterService == null) {
      val message = "Could not find a service for the document ${document.locationFileAddress}"
      if (reformatLogger.isWarnEnabled) {
        reformatLogger.warn(message)
      }
      return FormattingResult.CouldNotBeInvoked(message)
    }
    else {
      return withEntities(formatterService.provider) {
        val tentativeOperation = durable {
          // The document is read inside the block, so the captured ranges are rebased onto that
          // state before being sent.
          val documentContainer = document.asDocument()
          formatterService.api.reformatDocument(
            document.location(),
            ranges.map { it.rebase(documentContainer) },
            emptyList()
          )
        }
        // A null operation becomes InvocationFailure rather than an exception.
        if (tentativeOperation != null) {
          FormattingResult.Success(tentativeOperation)
        }
        else {
          FormattingResult.InvocationFailure("Unknown error of FormatterApi invocation, returned null")
        }
      }
    }
  }

  internal suspend fun pickFirstFormatterService(document: DocumentEntity): Service<FormatterApi>? {
    // waits up to 1000 ms for the document services to become available
    val allServices = waitForNotNullWithTimeoutOrNull(1000L) {
      documentServices(FormatterApi.Companion, document)
    }?.toList()
    // A timed-out wait (null) and an empty service list both mean no formatter is available.
    if (allServices == null || allServices.isEmpty()) return null
    // Several services only trigger a warning; selection below still uses list order.
    if (allServices.size > 1 && reformatLogger.isWarnEnabled) {
      reformatLogger.warn("Got multiple formatting services for document ${document.location}, " +
                          "these are ${allServices.map { it.provider.fullPresentableName }}")
    }
    // With services [A, B] where A cannot format the location, B is returned; if neither can, the
    // result is null.
    return allServices.firstOrNull {
      it.api.canFormat(document.location())
    }
  }
}
