/*
 * Fetches documentation for a completion item by asking each completion service about the item's
 * uid within the given document.
 */
package fleet.frontend.code.completion

import fleet.api.FileDescriptor
import fleet.common.topology.Service
import fleet.protocol.code.completion.CompletionApi
import fleet.protocol.code.completion.CompletionItem
import fleet.protocol.code.documentation.Documentation
import kotlinx.coroutines.coroutineScope

/**
 * Yields null for an empty set, or when every answer is null or blank.
 */
suspend fun fetchDocumentation(
  services: Set<Service<CompletionApi>>,
  file: FileDescriptor,
  item: CompletionItem,
): Documentation? =
  coroutineScope {
    // Services are asked in order; the first non-blank documentation wins.
    services.firstNotNullOfOrNull { service ->
      service.api.getDocumentation(file, item.uid)?.takeIf { it.text.isNotBlank() }
    }
  }
