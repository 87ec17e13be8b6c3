/*
 * Wraps one documentation request for an editor position. The request passes the services, editor
 * and offset to fetchDocumentation, along with a callback that runs the remote fetch through
 * runOrShowDialogIfIndexing under the label "Documentation".
 */
package fleet.frontend.code.documentation

import fleet.common.document.EditorEntity
import fleet.common.topology.Service
import fleet.frontend.smartMode.runOrShowDialogIfIndexing
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi
import kotlinx.coroutines.CoroutineScope

internal class DocumentationLookup(private val documentationServices: Set<Service<DocumentationApi>>,
                                   private val editor: EditorEntity,
                                   private val offset: Long) {

  /**
   * Returns whatever fetchDocumentation yields, which may be null; the lambda hands what it
   * receives straight to runOrShowDialogIfIndexing.
   */
  suspend operator fun invoke(scope: CoroutineScope): Documentation? {
    return fetchDocumentation(documentationServices, editor, offset) { fetchRemoteDocumentation ->
      runOrShowDialogIfIndexing("Documentation", fetchRemoteDocumentation)
    }
  }
}
