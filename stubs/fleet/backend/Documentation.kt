/*
 * Stand-in for the language backend's documentation: the comment above the declaration of the
 * symbol at a position (a `/** */` block or `//` lines), as HTML after the declaration's
 * signature; `[Name]` becomes a link to the symbol, a URL a link to it, and a fenced code block an
 * example.
 */
package fleet.backend

import fleet.api.workspace.document.LanguageId
import fleet.common.document.SourcePosition
import fleet.protocol.code.documentation.Documentation
import fleet.protocol.code.documentation.DocumentationApi
import fleet.protocol.code.documentation.DocumentationExample

class BackendDocumentation : DocumentationApi {
  override suspend fun getDocumentation(position: SourcePosition): Documentation? {
    val declaration = resolve(position.document, position.offset).firstOrNull { it.kind != "parameter" } ?: return null
    val lines = commentAbove(declaration) ?: return null
    val examples = ArrayList<DocumentationExample>()
    val paragraphs = ArrayList<String>()
    var paragraph = ArrayList<String>()
    var fence: Pair<String, MutableList<String>>? = null
    fun endParagraph() {
      if (paragraph.isNotEmpty()) paragraphs += "<p>${paragraph.joinToString(" ") { linked(escaped(it)) }}</p>"
      paragraph = ArrayList()
    }
    for (line in lines) {
      val open = fence
      when {
        open != null && line.trim() == "```" -> {
          examples += DocumentationExample(open.second.joinToString("\n"), LanguageId(open.first))
          fence = null
        }
        open != null -> open.second += line
        line.trim().startsWith("```") -> { endParagraph(); fence = line.trim().removePrefix("```").ifBlank { "kotlin" } to ArrayList() }
        line.isBlank() -> endParagraph()
        line.startsWith("@") -> {
          endParagraph()
          paragraphs += "<p><b>${line.substringBefore(' ').drop(1)}</b> ${linked(escaped(line.substringAfter(' ', "")))}</p>"
        }
        else -> paragraph += line.trim()
      }
    }
    endParagraph()
    val text = "<div class='definition'><pre>${escaped(declaration.header)}</pre></div><div class='content'>${paragraphs.joinToString("")}</div>"
    return Documentation(text, examples)
  }

  /** The lines of the comment right above the declaration's line, without the comment's marks; null where there is none. */
  private fun commentAbove(declaration: Declaration): List<String>? {
    val text = declaration.document.text.toString()
    val before = text.substring(0, text.lastIndexOf('\n', declaration.nameRange.start.toInt() - 1) + 1).trimEnd()
    if (before.endsWith("*/")) {
      val start = before.lastIndexOf("/**").takeIf { it >= 0 } ?: return null
      return before.substring(start + 3, before.length - 2).lines().map { it.trim().removePrefix("*").removePrefix(" ") }
        .dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }
    }
    val comment = before.lines().takeLastWhile { it.trim().startsWith("//") }
    return comment.map { it.trim().removePrefix("//").removePrefix(" ") }.takeIf { it.isNotEmpty() }
  }

  private fun escaped(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

  /** `[Name]` as a link to the symbol, a URL as a link to itself. */
  private fun linked(s: String) = s
    .replace(Regex("(https?://[^\\s<]+)")) { "<a href=\"${it.value}\">${it.value}</a>" }
    .replace(Regex("\\[([A-Za-z_][\\w.]*)]")) { "<a href=\"${it.groupValues[1]}\">${it.groupValues[1]}</a>" }
}
