package fleet.frontend.code.daemon

import fleet.common.document.EditorEntity
import fleet.common.document.getDocumentFileEntity
import fleet.common.services.documentServices
import fleet.common.topology.Service
import fleet.protocol.code.daemon.DaemonApi

/**
 * Pairs an editor with the daemon services of its document, or returns null
 * when the document has no file address or no services.
 */
internal object EditorWithServices : (EditorEntity) -> Pair<EditorEntity, Set<Service<DaemonApi>>>? {
  override fun invoke(editor: EditorEntity) =
    editor.document.getDocumentFileEntity()?.fileAddress?.let { _ ->
      documentServices(DaemonApi, editor.document)?.let { services ->
        editor to services
      }
    }
}
