/*
 * Asks the documentation services about a source position in list order; fetchRemoteDocumentation
 * builds a RemoteDocumentationFetch and calls it at once.
 */
package fleet.frontend.code.documentation

import fleet.api.SourcePosition
import fleet.common.topology.Service
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi

internal class RemoteDocumentationFetch(private val remote: List<Service<DocumentationApi>>,
                                        private val position: SourcePosition) {

  // Asks the services one by one and stops at the first one with non-blank text.
  suspend operator fun invoke(): Documentation? =
    remote.firstNotNullOfOrNull { service ->
      service.api.getDocumentation(position).takeUnless {
        // A null answer, or one whose text is null, empty or whitespace, is skipped; if every
        // service is skipped or the list is empty, the result is null.
        it?.text.isNullOrBlank()
      }
    }
}

internal suspend fun fetchRemoteDocumentation(remote: List<Service<DocumentationApi>>, position: SourcePosition): Documentation? =
  RemoteDocumentationFetch(remote, position)()
