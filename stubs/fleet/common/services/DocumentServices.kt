/* Stand-in for the host's per-document service lookup (fleet.common.services): every open document gets the providers' services. */
package fleet.common.services

import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.getLanguageId
import fleet.common.topology.Service
import fleet.common.topology.ServiceKey
import fleet.common.topology.Services

fun <T> documentServices(key: ServiceKey<T>, document: DocumentEntity): Set<Service<T>> =
  if (document.exists()) Services.of(key).filter { Services.serves(it, document.getLanguageId()?.id) }.toSet() else emptySet()

fun <T> documentServices(key: ServiceKey<T>, editor: EditorEntity): Set<Service<T>> = documentServices(key, editor.document)

fun <T> singleDocumentService(key: ServiceKey<T>, editor: EditorEntity): Service<T>? =
  documentServices(key, editor).firstOrNull()
