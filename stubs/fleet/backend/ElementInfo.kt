/*
 * Stand-in for the language backend's expression types: the expressions around a position (as
 * extract variable finds them), narrowest first, each with its type where the engine knows it:
 * literals, the declared (or literally initialized) types of vals and parameters, the declared
 * return types of the functions called, the classes constructed, and the operators' results.
 */
package fleet.backend

import andel.text.TextRange
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.protocol.code.elementInfo.ElementInfoApi
import fleet.protocol.code.elementInfo.ExpressionTypeInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class BackendElementInfo : ElementInfoApi {
  override fun expressionTypes(position: SourcePosition, selection: TextRange): Flow<ExpressionTypeInfo> = flow {
    for (expression in BackendExtract().getExpressions(position)) {
      val range = expression.targetRange
      if (range.start > selection.start || range.end < selection.end) continue
      typeOf(position.document, range.start.toInt(), range.end.toInt(), 0)?.let { emit(ExpressionTypeInfo(range, it)) }
    }
  }

  private val numeric = listOf("Int", "Long", "Float", "Double")

  /** The type of the expression over [from, to) of [document], or null where the engine can't tell. */
  private fun typeOf(document: DocumentEntity, from: Int, to: Int, depth: Int): String? {
    if (depth > 8) return null
    val text = document.text.toString()
    val code = masked(text)
    var start = from
    var end = to
    while (start < end && text[start].isWhitespace()) start++
    while (end > start && text[end - 1].isWhitespace()) end--
    val expression = text.substring(start, end)
    literalType(expression)?.let { return it }
    if (expression.startsWith("(") && closingOf(code, start) == end - 1) return typeOf(document, start + 1, end - 1, depth + 1)
    // the operator of lowest precedence outside brackets
    var level = 0
    var operator: Pair<Int, String>? = null
    val precedence = mapOf("||" to 1, "&&" to 2, "==" to 3, "!=" to 3, "<=" to 4, ">=" to 4, "<" to 4, ">" to 4,
                           "+" to 5, "-" to 5, "*" to 6, "/" to 6, "%" to 6)
    var i = start
    while (i < end) {
      val c = code[i]
      if (c in "([{") level++
      if (c in ")]}") level--
      val op = if (level == 0 && i > start) precedence.keys.firstOrNull { code.startsWith(it, i) } else null
      if (op != null) {
        if (operator == null || precedence.getValue(op) <= precedence.getValue(operator.second)) operator = i to op
        i += op.length
        continue
      }
      i++
    }
    operator?.let { (at, op) ->
      if (op in listOf("||", "&&", "==", "!=", "<=", ">=", "<", ">")) return "Boolean"
      val left = typeOf(document, start, at, depth + 1)
      val right = typeOf(document, at + op.length, end, depth + 1)
      if (op == "+" && (left == "String" || right == "String")) return "String"
      if (left in numeric && right in numeric) return numeric[maxOf(numeric.indexOf(left), numeric.indexOf(right))]
      return null
    }
    if (expression.startsWith("!")) return "Boolean"
    if (expression.startsWith("-")) return typeOf(document, start + 1, end, depth + 1)
    // a name, or a call: the last name before the arguments
    val callee = Regex("([A-Za-z_]\\w*)\\s*(\\(.*\\))?$", RegexOption.DOT_MATCHES_ALL).find(code.substring(start, end)) ?: return null
    val at = start + callee.groups[1]!!.range.first
    val declaration = resolve(document, at.toLong()).firstOrNull() ?: return null
    return when {
      declaration.isClass -> declaration.name.takeIf { callee.groups[2] != null }
      declaration.kind == "fun" -> if (callee.groups[2] == null) null else declaration.type ?: "Unit".takeIf { declaration.span != null }
      else -> declaration.type ?: initializerType(declaration, depth)
    }
  }

  /** The type of a `val x = <expr>` declared without a type: its initializer's. */
  private fun initializerType(declaration: Declaration, depth: Int): String? {
    val text = declaration.document.text.toString()
    val after = declaration.nameRange.end.toInt()
    val assignment = Regex("^\\s*=").find(text.substring(after)) ?: return null
    val lineEnd = text.indexOf('\n', after).let { if (it < 0) text.length else it }
    return typeOf(declaration.document, after + assignment.value.length, lineEnd, depth + 1)
  }

  private fun literalType(expression: String): String? = when {
    Regex("^\"([^\"\\\\]|\\\\.)*\"$").matches(expression) -> "String"
    Regex("^'([^'\\\\]|\\\\.)'$").matches(expression) -> "Char"
    expression == "true" || expression == "false" -> "Boolean"
    expression == "null" -> "Nothing?"
    Regex("^\\d+[lL]$").matches(expression) -> "Long"
    Regex("^\\d+(\\.\\d+)?[fF]$").matches(expression) -> "Float"
    Regex("^\\d+\\.\\d+$").matches(expression) -> "Double"
    Regex("^\\d+$").matches(expression) -> "Int"
    else -> null
  }

  /** The offset of the bracket that closes the one at [open] in [code], or -1. */
  private fun closingOf(code: String, open: Int): Int {
    var level = 0
    for (i in open until code.length) {
      if (code[i] in "([{") level++
      if (code[i] in ")]}" && --level == 0) return i
    }
    return -1
  }
}
