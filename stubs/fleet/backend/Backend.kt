/*
 * Stand-in for the language backend's parameter info: finds the call that is open at an offset,
 * the functions of that name declared in the open documents, and the parameter at the caret.
 */
package fleet.backend

import andel.text.TextRange
import fleet.api.FileDescriptor
import fleet.common.document.DocumentEntity
import fleet.protocol.code.parameterInfo.ParameterInfoApi
import fleet.protocol.code.parameterInfo.ParameterInfoResult

class BackendParameterInfo : ParameterInfoApi {
  override suspend fun parameterInfo(file: FileDescriptor, caretOffset: Long, anchorOffset: Long): List<ParameterInfoResult> {
    val text = openDocument(file)?.text?.toString() ?: return emptyList()
    val code = codeMask(text)
    // The innermost open parenthesis before the anchor that follows the name of a declared function.
    var open = anchorOffset.toInt().coerceAtMost(text.length) - 1
    var signatures = emptyList<List<String>>()
    while (open >= 0) {
      open = unmatchedOpenBefore(text, code, open) ?: return emptyList()
      val before = text.substring(0, open)
      val name = Regex("(\\w+)\\s*$").find(before)?.groupValues?.get(1)?.takeUnless { Regex("\\bfun\\s+(?:<[^>]*>\\s*)?(?:\\w+\\.)?\\w+\\s*$").containsMatchIn(before) }
      signatures = if (name == null) emptyList() else declaredParameters(name)
      if (signatures.isNotEmpty()) break
      open--
    }
    if (signatures.isEmpty()) return emptyList()
    val close = matchingClose(text, code, open)
    if (caretOffset <= open || caretOffset > close) return emptyList()
    val current = topLevelCommas(text, code, open + 1, caretOffset.toInt()).size
    val arguments = topLevelCommas(text, code, open + 1, close).size + if (text.substring(open + 1, close).isBlank()) 0 else 1
    val applicable = signatures.map { current < maxOf(it.size, 1) }
    val best = signatures.indices.firstOrNull { applicable[it] && signatures[it].size == arguments } ?: applicable.indexOf(true)
    return signatures.mapIndexed { i, parameters ->
      val shown = if (parameters.isEmpty()) "<no parameters>" else parameters.joinToString(", ")
      val start = parameters.take(current).sumOf { it.length + 2 }
      val range = if (current < parameters.size) TextRange(start, start + parameters[current].length) else TextRange(0, 0)
      ParameterInfoResult(shown, range, i == best, applicable[i])
    }
  }

  /** The parameter lists of every `fun name(...)` of the open documents, in their order. */
  private fun declaredParameters(name: String): List<List<String>> =
    DocumentEntity.all().flatMap { document ->
      val text = document.text.toString()
      val code = codeMask(text)
      Regex("\\bfun\\s+(?:<[^>]*>\\s*)?(?:\\w+\\.)?${Regex.escape(name)}\\s*\\(").findAll(text).filter { code[it.range.first] }.map { declaration ->
        val open = declaration.range.last
        val close = matchingClose(text, code, open)
        val commas = topLevelCommas(text, code, open + 1, close, "(<[{", ")>]}")
        (listOf(open) + commas).zip(commas + close).map { (from, to) -> text.substring(from + 1, to).trim() }.filter { it.isNotEmpty() }
      }
    }
}

/** The offset of the last bracket `(` at or before [from] that is not closed before [from]. */
private fun unmatchedOpenBefore(text: String, code: BooleanArray, from: Int): Int? {
  var depth = 0
  for (i in from downTo 0) {
    if (!code[i]) continue
    when (text[i]) {
      ')', ']', '}' -> depth++
      '(', '[', '{' -> if (depth == 0) { if (text[i] == '(') return i else return null } else depth--
    }
  }
  return null
}

/** The offset of the bracket that closes the one at [open], or the end of the text. */
private fun matchingClose(text: String, code: BooleanArray, open: Int): Int {
  var depth = 0
  for (i in open + 1 until text.length) {
    if (!code[i]) continue
    when (text[i]) {
      '(', '[', '{' -> depth++
      ')', ']', '}' -> if (depth == 0) return i else depth--
    }
  }
  return text.length
}

/** The offsets of the commas in [from, to) that stand outside nested brackets. */
private fun topLevelCommas(text: String, code: BooleanArray, from: Int, to: Int, opening: String = "([{", closing: String = ")]}"): List<Int> {
  var depth = 0
  return (from until to).filter { i ->
    if (code[i]) when (text[i]) {
      in opening -> depth++
      in closing -> if (text[i] != '>' || text.getOrNull(i - 1) != '-') depth--
    }
    code[i] && text[i] == ',' && depth == 0
  }
}
