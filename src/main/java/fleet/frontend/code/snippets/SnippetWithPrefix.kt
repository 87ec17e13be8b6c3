/*
 * Serializable pairing of a snippet descriptor with a prefix string.
 */
package fleet.frontend.code.snippets

import kotlinx.serialization.Serializable

@Serializable
data class SnippetWithPrefix(val snippet: SnippetDescriptor, val prefix: String)
