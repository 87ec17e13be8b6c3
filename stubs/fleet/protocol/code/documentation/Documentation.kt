/* Stand-in for the host's documentation protocol (fleet.protocol.code.documentation): the documentation of the symbol at a position. */
package fleet.protocol.code.documentation

import fleet.api.workspace.document.LanguageId
import fleet.common.document.SourcePosition
import fleet.common.topology.ServiceKey
import kotlinx.serialization.Serializable

/** A code example of the documentation, in [language]. */
@Serializable
data class DocumentationExample(val text: String, val language: LanguageId) {
  val source: String get() = text
}

/** The documentation as HTML, with its examples apart. */
data class Documentation(val text: String, val examples: List<DocumentationExample> = emptyList())

interface DocumentationApi {
  /** The documentation of the symbol at [position], or null where it has none. */
  suspend fun getDocumentation(position: SourcePosition): Documentation?

  companion object : ServiceKey<DocumentationApi>
}

fun String.toDocumentation(): Documentation = Documentation(this)
