/* Stand-in for the host's typing indenter (fleet.frontend.lang.indent): the indent that a line should have, by the language's nesting. */
package fleet.frontend.lang.indent

import andel.editor.MutableDocument
import fleet.common.document.languageId
import fleet.frontend.lang.AST
import fleet.frontend.lang.IndentingContext
import fleet.frontend.lang.IndentingMode

/** A language's indenting rule: how deep the text at an offset is nested. */
interface Indenter {
  fun depthAt(text: String, offset: Int): Int
}

/** Brackets opened before the line and not closed, less the closers that start the text at the offset. */
private object BracketIndenter : Indenter {
  override fun depthAt(text: String, offset: Int): Int {
    val lineStart = text.lastIndexOf('\n', offset - 1) + 1
    var depth = 0
    var inString = false
    var i = 0
    while (i < lineStart) {
      val c = text[i]
      when {
        inString && c == '\\' -> i++
        c == '"' -> inString = !inString
        !inString && c == '/' && text.getOrNull(i + 1) == '/' -> i = text.indexOf('\n', i).let { if (it < 0) lineStart else it - 1 }
        !inString && c in "{([" -> depth++
        !inString && c in "})]" -> depth--
      }
      i++
    }
    val closers = text.substring(offset).takeWhile { it in "})]" }.length
    return maxOf(0, depth - closers)
  }
}

/** The indenter of the document's language; the brace languages nest by brackets, others have none. */
val MutableDocument.indenter: Indenter?
  get() = when (entity.languageId?.id) {
    "kotlin", "java" -> BracketIndenter
    else -> null
  }

/** The indent for the line that holds [offset], whose text starts at [offset]. */
fun desiredIndent(offset: Long, ast: AST, indenter: Indenter, context: IndentingContext, mode: IndentingMode): String =
  context.typingSettings.indentUnit.repeat(indenter.depthAt(context.text.toString(), offset.toInt()))
