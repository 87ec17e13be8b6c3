/*
 * Answers, on each call, whether a document can be formatted now: it needs at least one editor and
 * at least one formatter service.
 */
package fleet.frontend.code.formatter.impl

import fleet.common.document.DocumentEntity
import fleet.common.document.getEditors
import fleet.common.services.documentServices
import fleet.protocol.code.formatter.FormatterApi

internal class DocumentServicesReadyCheck(private val document: DocumentEntity) : () -> Boolean {
  /**
   * The && short-circuits, so services are looked up only when an editor is present.
   */
  override fun invoke(): Boolean =
    document.getEditors().isNotEmpty() && // the document has to be open in an editor
    documentServices(FormatterApi, document).isNotEmpty()
}
