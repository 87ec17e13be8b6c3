/*
 * Serializable snippet record with prefixes, body, key and a nullable description.
 */
package fleet.frontend.code.snippets

import kotlinx.serialization.Serializable

/**
 * Private, so visible only within this file.
 */
@Serializable
private data class SerializedSnippetDescriptor(
    val prefixes: List<String>,
    val body: String,
    val key: String,
    val description: String?
)
