/*
 * Wraps a document entity in a function object that, each time it is invoked, looks up the
 * formatter services currently registered for that document.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.document.DocumentEntity
import fleet.common.services.documentServices
import fleet.common.topology.Service
import fleet.protocol.code.formatter.FormatterApi

internal class DocumentFormatterServicesQuery(private val documentEntity: DocumentEntity) : () -> Set<Service<FormatterApi>> {
  override fun invoke(): Set<Service<FormatterApi>> {
    return documentServices(FormatterApi, documentEntity)
  }
}
