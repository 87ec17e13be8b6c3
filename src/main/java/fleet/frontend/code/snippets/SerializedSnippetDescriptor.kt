/*
 * Serializable snippet record with prefixes, body, key and a nullable description.
 */
package fleet.frontend.code.snippets

import kotlinx.serialization.Serializable

/**
 * Internal, so visible only within this module.
 */
@Serializable
internal data class SerializedSnippetDescriptor(
    val prefixes: List<String>,
    val body: String,
    val key: String,
    val description: String?
)
