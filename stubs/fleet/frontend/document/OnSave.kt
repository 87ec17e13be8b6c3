/* Stand-in for the host's on-save handling (fleet.frontend.document): handlers run after a save. */
package fleet.frontend.document

import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.kernel.plugins.ContributionScope

class OnSaveCommand(val document: DocumentEntity, val documentFile: DocumentFileEntity)

interface AsyncOnSaveEventHandler {
  suspend fun onAfterDocumentSaved(command: OnSaveCommand): Boolean
}

fun ContributionScope.installOnSaveHandler(handler: AsyncOnSaveEventHandler, name: String) {
  contribute("onSaveHandler", name, handler)
}
