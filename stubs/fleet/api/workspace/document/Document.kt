/* Stand-in for the host's workspace document types (fleet.api.workspace.document). */
package fleet.api.workspace.document

import andel.operation.Operation
import kotlinx.serialization.Serializable

@Serializable
data class LanguageId(val id: String) {
  override fun toString(): String = id
}

/** An operation made against the document version [timestamp]. */
data class VersionedOperation(val timestamp: Long, val operation: Operation)

/** A media type such as text/java. */
data class MediaType(val type: String, val subtype: String)
