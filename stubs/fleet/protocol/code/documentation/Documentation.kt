/* Stand-in for the host's documentation protocol (fleet.protocol.code.documentation): a symbol's documentation as a backend gives it. */
package fleet.protocol.code.documentation

import fleet.api.workspace.document.LanguageId
import kotlinx.serialization.Serializable

/** A code example in the documentation: its [text] in [language]. */
@Serializable
data class DocumentationExample(val text: String, val language: LanguageId)

/** The documentation's [text] (HTML) and its code examples. */
data class Documentation(val text: String, val examples: List<DocumentationExample> = emptyList())

fun String.toDocumentation(): Documentation = Documentation(this)
