/*
 * Gathers formatter candidates for one document. The formatter name and smart-mode flag come from
 * the document's settings. Local candidates are the applicable Fleet formatter plus every extra
 * formatter holder entity that accepts the document. Workspace candidates come from asking the
 * WsFormatterApi service which formatters are available for the document's location.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.code.formatter.RangeFormatter
import fleet.common.document.DocumentEntity
import fleet.common.document.location
import fleet.common.document.languageId
import fleet.common.topology.all
import fleet.frontend.code.formatter.api.FrontendExtraFormatterHolderEntity
import fleet.frontend.code.formatter.api.fleetFormatterOnlySmartMode
import fleet.frontend.code.formatter.api.formatterSetting
import fleet.kernel.withEntities
import fleet.protocol.code.formatter.FormatterDescriptor
import fleet.protocol.code.formatter.FormatterLocation
import fleet.protocol.code.formatter.WsFormatterApi
import fleet.rpc.client.durable
import fleet.util.singleOrNullOrThrow

class FormatterChoosingByDocumentContext(val document: DocumentEntity) : FormatterChoosingContext {
  override val formatterName: String?
    get() = document.formatterSetting()

  override val fleetFormatterOnlySmartMode: Boolean
    get() = document.fleetFormatterOnlySmartMode()


  override suspend fun localFormatters(): List<FormatterDescriptor> {
    // `listOfNotNull` turns a missing Fleet formatter into an empty list, so the result holds zero
    // or one entry and comes before the extra formatters.
    val local = applicableFleetFormatter(document.languageId, fleetFormatterOnlySmartMode).let(::listOfNotNull)
    val othersLocal =
      FrontendExtraFormatterHolderEntity.all().filter { formatter -> formatter.formatter.mayFormatDocument(document) }
        .map { holder ->
          FormatterDescriptor(holder.id, FormatterLocation.Local, holder.formatter is RangeFormatter, holder.formatter.requiresSmartMode(document))
        }
    return local + othersLocal
  }

  override suspend fun wsFormatters(): List<FormatterDescriptor> {
    // When no service is found, or the call yields null, the elvis operator returns an empty list
    // instead.
    return all(WsFormatterApi).singleOrNullOrThrow()?.let { service ->
      withEntities(service.provider) {
        durable {
          service.api.availableFormattersForFile(document.location)
        }
      }
    } ?: emptyList()
  }
}
