/* Stand-in for the host's re-indenting: each line of the range gets the indent that the indenter gives. */
package fleet.frontend.lang.indent

import andel.operation.Operation
import andel.operation.composeAll
import andel.text.Text
import andel.text.textLine
import andel.text.replaceOperation
import fleet.frontend.editor.editorconfig.EditorConfig
import fleet.frontend.lang.AST
import fleet.frontend.lang.RangeIndenter

fun reindentLines(
  skipLines: Set<Long>,
  text: Text,
  lines: LongRange,
  fileAddress: Any?,
  ast: AST,
  editorConfig: EditorConfig,
  indenter: RangeIndenter,
): Operation {
  var current = text
  val ops = mutableListOf<Operation>()
  for (line in lines) {
    if (line in skipLines) continue
    val view = current.view()
    val textLine = view.textLine(line.toInt())
    val oldIndent = textLine.toString().takeWhile { it == ' ' || it == '\t' }
    val newIndent = indenter.indentOf(current, line.toInt(), ast, editorConfig)
    if (oldIndent == newIndent) continue
    val start = textLine.fromChar.toInt()
    val op = view.replaceOperation(start, start + oldIndent.length, newIndent)
    ops.add(op)
    current = current.mutableView().apply { edit(op) }.text()
  }
  return composeAll(ops)
}
