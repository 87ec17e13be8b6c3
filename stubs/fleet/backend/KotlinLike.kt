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

/** The open document at [location], or null. */
fun openDocument(location: DocumentLocation): DocumentEntity? =
  entity(DocumentEntity.UidAttr, location.file.path) as DocumentEntity?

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

/** The operation that turns [old] into [new] line by line, touching only the lines that differ. */
fun lineDiff(old: List<String>, new: List<String>): Operation {
  require(old.size == new.size)
  val ops = ArrayList<Op>()
  for (i in old.indices) {
    if (old[i] == new[i]) ops.add(Op.Retain(old[i].length.toLong()))
    else { ops.add(Op.Delete(old[i])); ops.add(Op.Insert(new[i])) }
    if (i < old.lastIndex) ops.add(Op.Retain(1))
  }
  return andel.operation.normalizeHard(Operation(ops))
}
