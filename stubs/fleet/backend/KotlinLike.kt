/*
 * Stand-in for the language backend: a small engine for a brace language in the shape of Kotlin.
 * Every answer is computed from the text of the open documents. This file holds the lexical rules
 * that the backend's services share.
 */
package fleet.backend

import andel.operation.Op
import andel.operation.Operation
import com.jetbrains.rhizomedb.entity
import fleet.api.DocumentLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.documentFile

/** The open document at [location], or null. */
fun openDocument(location: DocumentLocation): DocumentEntity? =
  entity(DocumentEntity.UidAttr, location.file.path) as DocumentEntity?

/** The documents open in the backend: those of files (a local document, a preview's text, is the frontend's alone). */
fun openDocuments(): List<DocumentEntity> = DocumentEntity.all().filter { it.documentFile != null }.sortedBy { it.file.path }

/** The code of a line without its string literals and its `//` comment, where brackets count. */
fun codeOf(line: String): String {
  val out = StringBuilder()
  var inString = false
  var i = 0
  while (i < line.length) {
    val c = line[i]
    when {
      inString && c == '\\' -> i++
      c == '"' -> inString = !inString
      !inString && c == '/' && line.getOrNull(i + 1) == '/' -> break
      !inString -> out.append(c)
    }
    i++
  }
  return out.toString()
}

/** Brackets opened minus brackets closed on the line. */
fun depthChange(line: String): Int = codeOf(line).sumOf { c -> if (c in "{([") 1 else if (c in "})]") -1 else 0 }.toInt()

/** The operation that replaces what lies between the common start and the common end of [old] and [new]. */
fun textDiff(old: String, new: String): Operation {
  val prefix = old.commonPrefixWith(new).length
  val suffix = old.substring(prefix).commonSuffixWith(new.substring(prefix)).length
  return andel.operation.normalizeHard(Operation(listOf(Op.Retain(prefix.toLong()), Op.Delete(old.substring(prefix, old.length - suffix)),
                                                        Op.Insert(new.substring(prefix, new.length - suffix)))))
}

/** The operation that turns [old] into [new] line by line, touching only what differs within each line. */
fun lineDiff(old: List<String>, new: List<String>): Operation {
  require(old.size == new.size)
  val ops = ArrayList<Op>()
  for (i in old.indices) {
    val diff = textDiff(old[i], new[i])
    ops.addAll(diff.ops)
    ops.add(Op.Retain(old[i].length - diff.ops.sumOf { if (it is Op.Insert) 0L else (it as? Op.Retain)?.len ?: (it as Op.Delete).text.length.toLong() }))
    if (i < old.lastIndex) ops.add(Op.Retain(1))
  }
  return andel.operation.normalizeHard(Operation(ops))
}

/** For each char of [text], whether it is code: not in a string literal or a comment. */
internal fun codeMask(text: String): BooleanArray {
  val code = BooleanArray(text.length + 1) { true }
  var i = 0
  while (i < text.length) {
    val end = when {
      text.startsWith("//", i) -> text.indexOf('\n', i).let { if (it < 0) text.length else it }
      text.startsWith("/*", i) -> text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
      text[i] == '"' -> {
        var j = i + 1
        while (j < text.length && text[j] != '"' && text[j] != '\n') j += if (text[j] == '\\') 2 else 1
        minOf(j + 1, text.length)
      }
      else -> { i++; continue }
    }
    for (k in i until end) code[k] = false
    i = end
  }
  return code
}

/** A file's `package` line; its group 1 is the package. */
internal val packageLine = Regex("^package\\s+([\\w.]+)[ \\t]*$", RegexOption.MULTILINE)

/** Where the line of [offset] in [text] starts. */
internal fun lineStart(text: String, offset: Int) = text.lastIndexOf('\n', offset - 1) + 1

/** Where the line of [offset] in [text] ends (before its line break). */
internal fun lineEnd(text: String, offset: Int) = text.indexOf('\n', offset).let { if (it < 0) text.length else it }
