/*
 * Serializable snippet: body, key, optional description, indentation flag defaulting on.
 */
package fleet.frontend.code.snippets

import kotlinx.serialization.Serializable

@Serializable
data class SnippetDescriptor(
  val body: String,
  val key: String,
  val description: String?,
  val indent: Boolean = true,
)
