/*
 * Stand-in for the language backend's refactorings, computed from the open documents' text:
 * extract variable (the expressions around the caret, narrowest first, and the edit that declares
 * `val name = <expr>` before the line and uses the name), extract method (the selected lines
 * moved into a new `fun` after the enclosing one, called in their place) and inline (a `val`
 * inlined into its usages, a top-level one's in the other open documents too, whose imports of it
 * go, with errors where it can't be).
 */
package fleet.backend

import andel.text.TextRange
import fleet.api.SymbolLocation
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.SourcePosition
import fleet.common.document.timestamp
import fleet.common.util.rebase
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.code.extract.ExtractApi
import fleet.protocol.code.extract.ExtractResponse
import fleet.protocol.code.extract.InlineApi
import fleet.protocol.code.extract.InlineResponse

/** The text with comments and the insides of string literals blanked, at the same offsets. */
internal fun masked(text: String): String {
  val out = StringBuilder(text)
  var i = 0
  while (i < text.length) {
    when {
      text.startsWith("//", i) -> while (i < text.length && text[i] != '\n') out[i++] = ' '
      text.startsWith("/*", i) -> {
        val end = text.indexOf("*/", i + 2).let { if (it < 0) text.length else it + 2 }
        for (j in i until end) if (text[j] != '\n') out[j] = ' '
        i = end
      }
      text[i] == '"' -> {
        i++
        while (i < text.length && text[i] != '"' && text[i] != '\n') {
          if (text[i] == '\\' && i + 1 < text.length) out[i++] = ' '
          out[i++] = ' '
        }
        i++
      }
      else -> i++
    }
  }
  return out.toString()
}

private fun Char.isIdentifierPart() = isLetterOrDigit() || this == '_'

/** The occurrences of the identifier [name] in [code], less the member names after a dot. */
private fun occurrences(code: String, name: String, from: Int = 0, to: Int = code.length): List<IntRange> =
  Regex("\\b${Regex.escape(name)}\\b").findAll(code.substring(0, to), from)
    .filter { m -> code.substring(0, m.range.first).trimEnd().lastOrNull() != '.' }
    .map { it.range }.toList()

private fun indentOf(line: String) = line.takeWhile { it == ' ' || it == '\t' }

/** [name], or the first of name1, name2, ... that the text does not use yet. */
private fun unusedName(code: String, name: String): String =
  generateSequence(0) { it + 1 }.map { if (it == 0) name else "$name$it" }.first { occurrences(code, it).isEmpty() }

private fun edit(document: DocumentEntity, newText: String): DaemonApi.QuickFixResponse =
  DaemonApi.QuickFixResponse(listOf(DaemonApi.DocumentEdit(document.file, VersionedOperation(document.timestamp, textDiff(document.text.toString(), newText)))))

private val noChanges = DaemonApi.QuickFixResponse(emptyList())

// Expressions: a tokenizer and a parser that records the range of every expression it reads.

private class Token(val text: String, val start: Int, val end: Int) {
  val isWord get() = text[0].isIdentifierPart() || text[0] == '"' || text[0] == '\''
}

private val operators = listOf("?.", "&&", "||", "==", "!=", "<=", ">=", "..", "+", "-", "*", "/", "%", "<", ">", "!", ".",
                               "(", ")", "[", "]", ",", "=", "{", "}", ":", "?", ";")

/** The tokens of [text] between [from] and [to], up to a `//` comment. */
private fun tokens(text: String, from: Int, to: Int): List<Token> {
  val result = ArrayList<Token>()
  var i = from
  while (i < to) {
    val c = text[i]
    val start = i
    when {
      c.isWhitespace() -> { i++; continue }
      text.startsWith("//", i) -> break
      c.isIdentifierPart() -> while (i < to && (text[i].isIdentifierPart() || (c.isDigit() && text[i] == '.' && text.getOrNull(i + 1)?.isDigit() == true))) i++
      c == '"' || c == '\'' -> {
        i++
        while (i < to && text[i] != c) i += if (text[i] == '\\') 2 else 1
        i = minOf(i + 1, to)
      }
      else -> i += operators.firstOrNull { text.startsWith(it, i) }?.length ?: 1
    }
    result.add(Token(text.substring(start, i), start, i))
  }
  return result
}

private val precedence = mapOf("||" to 1, "&&" to 2, "==" to 3, "!=" to 3, "<" to 4, ">" to 4, "<=" to 4, ">=" to 4,
                               ".." to 5, "+" to 6, "-" to 6, "*" to 7, "/" to 7, "%" to 7)

/** Reads one expression from [tokens]; [ranges] gets the range of each expression read, [binary] whether the whole one is a binary operation. */
private class ExpressionParser(private val tokens: List<Token>) {
  private var at = 0
  val ranges = ArrayList<TextRange>()
  var binary = false

  private fun peek() = tokens.getOrNull(at)
  private fun record(start: Int, end: Int) = TextRange(start, end).also { ranges.add(it) }

  fun expression(minPrecedence: Int = 1): TextRange? {
    var left = unary() ?: return null
    while (true) {
      val op = peek()?.text ?: break
      val p = precedence[op] ?: break
      if (p < minPrecedence) break
      at++
      val right = expression(p + 1) ?: break
      left = record(left.start.toInt(), right.end.toInt())
      binary = true
    }
    return left
  }

  private fun unary(): TextRange? {
    val token = peek() ?: return null
    if (token.text == "!" || token.text == "-") {
      at++
      val operand = unary() ?: return null
      binary = false
      return record(token.start, operand.end.toInt())
    }
    binary = false
    return postfix()
  }

  private fun postfix(): TextRange? {
    val token = peek() ?: return null
    var range: TextRange = when {
      token.text == "(" -> {
        at++
        expression()
        if (peek()?.text != ")") return null
        TextRange(token.start, tokens[at++].end)
      }
      token.isWord -> { at++; TextRange(token.start, token.end) }
      else -> return null
    }
    // a callee's name alone is no expression
    if (peek()?.text != "(") ranges.add(range)
    while (true) {
      val next = peek() ?: break
      range = when (next.text) {
        ".", "?." -> {
          val member = tokens.getOrNull(at + 1)?.takeIf { it.isWord } ?: break
          at += 2
          TextRange(range.start, member.end.toLong())
        }
        "(", "[" -> {
          val close = if (next.text == "(") ")" else "]"
          at++
          while (peek() != null && peek()!!.text != close) {
            expression()
            if (peek()?.text == ",") at++ else if (peek()?.text != close) return null
          }
          if (peek() == null) return null
          TextRange(range.start, tokens[at++].end.toLong())
        }
        else -> break
      }
      if (peek()?.text != "(") ranges.add(range)
    }
    binary = false
    return range
  }
}

/** Where the expression of the statement on the line [from, to) starts: after `val x =`, `return`, `if (`, an assignment, or at the start. */
private fun expressionTokens(text: String, from: Int, to: Int): List<Token> {
  val all = tokens(text, from, to)
  val first = all.firstOrNull()?.text
  var depth = 0
  val assignment = all.indexOfFirst { t ->
    if (t.text == "(" || t.text == "[") depth++
    if (t.text == ")" || t.text == "]") depth--
    t.text == "=" && depth == 0
  }
  return when {
    first == "if" || first == "while" -> all.drop(2)
    assignment >= 0 -> all.drop(assignment + 1)
    first == "return" -> all.drop(1)
    else -> all
  }
}

class BackendExtract : ExtractApi {
  override suspend fun getExpressions(position: SourcePosition): List<SymbolLocation> {
    val document = openDocument(position.file) ?: return emptyList()
    val text = document.text.toString()
    val offset = position.offset.toInt()
    val parser = ExpressionParser(expressionTokens(text, lineStart(text, offset), lineEnd(text, offset)))
    parser.expression()
    return parser.ranges.filter { it.start <= offset && offset <= it.end }.distinct().sortedBy { it.length }
      .map { SymbolLocation(document.file, it, document.timestamp) }
  }

  override suspend fun suggestNames(expression: SymbolLocation): List<String> {
    val document = openDocument(expression.file) ?: return emptyList()
    val range = expression.rebase().targetRange
    var text = document.text.toString().substring(range.start.toInt(), range.end.toInt())
    while (text.startsWith("(") && text.endsWith(")")) text = text.substring(1, text.length - 1).trim()
    var outside = text
    while (Regex("\\([^()]*\\)").containsMatchIn(outside)) outside = outside.replace(Regex("\\([^()]*\\)"), "")
    val word = if (outside.any { it in " +-*/%<>=!&|" }) null
               else Regex("^(?:.*\\.)?([A-Za-z_]\\w*)(?:\\(.*\\))?$").find(text)?.groupValues?.get(1)
    val name = when {
      text.startsWith("\"") -> "text"
      text.firstOrNull()?.isDigit() == true -> "number"
      text == "true" || text == "false" -> "flag"
      word == null -> "value"
      word.startsWith("get") && word.length > 3 -> word.substring(3).replaceFirstChar { it.lowercase() }
      else -> word.replaceFirstChar { it.lowercase() }
    }
    val code = masked(document.text.toString())
    return listOf(name, "value").distinct().map { unusedName(code, it) }
  }

  override suspend fun extractVariable(expression: SymbolLocation, name: String): ExtractResponse {
    val document = openDocument(expression.file) ?: return ExtractResponse(noChanges, "The file is not open")
    val text = document.text.toString()
    val range = expression.rebase().targetRange
    val start = lineStart(text, range.start.toInt())
    val indent = indentOf(text.substring(start, lineEnd(text, start)))
    val value = text.substring(range.start.toInt(), range.end.toInt())
    val newText = text.substring(0, start) + "${indent}val $name = $value\n" + text.substring(start, range.start.toInt()) + name + text.substring(range.end.toInt())
    return ExtractResponse(edit(document, newText), null)
  }

  override suspend fun extractFunction(selection: SymbolLocation): ExtractResponse {
    val document = openDocument(selection.file) ?: return ExtractResponse(noChanges, "The file is not open")
    val text = document.text.toString()
    val range = selection.rebase().targetRange
    fun error(message: String) = ExtractResponse(noChanges, message)
    if (range.isEmpty()) return error("Select the lines to extract")
    val lines = text.split('\n')
    val code = masked(text).split('\n')
    fun lineOf(offset: Long) = text.substring(0, offset.toInt()).count { it == '\n' }
    val first = lineOf(range.start)
    val last = lineOf(range.end).let { if (it > first && lineStart(text, range.end.toInt()) == range.end.toInt()) it - 1 else it }
    val block = first..last
    val depths = block.runningFold(0) { depth, i -> depth + depthChange(code[i]) }
    if (depths.any { it < 0 } || depths.last() != 0) return error("Select whole statements to extract")
    val function = (first - 1 downTo 0).firstOrNull { Regex("\\bfun\\s+\\w+\\s*\\(").containsMatchIn(code[it]) }
                   ?: return error("The lines are not inside a function")
    val functionEnd = (function until lines.size).runningFold(0) { depth, i -> depth + depthChange(code[i]) }.drop(1)
      .withIndex().firstOrNull { (i, depth) -> depth == 0 && i > 0 }?.index?.plus(function)
    if (functionEnd == null || functionEnd < last) return error("The lines are not inside a function")
    val parameters = Regex("\\(([^)]*)\\)").find(code[function])?.groupValues?.get(1).orEmpty()
      .split(',').mapNotNull { Regex("(\\w+)\\s*:").find(it)?.groupValues?.get(1) }
    val declaredBefore = parameters + (function + 1 until first).flatMap { i -> Regex("\\b(?:val|var)\\s+(\\w+)").findAll(code[i]).map { it.groupValues[1] } }
    val blockCode = block.joinToString("\n") { code[it] }
    // This stub refuses lines that read a parameter or a `val`/`var` declared above them in the
    // function. IntelliJ's Kotlin Extract Function instead passes such values to the new function
    // as parameters. Here the new function is always generated with no parameters.
    declaredBefore.firstOrNull { occurrences(blockCode, it).isNotEmpty() }?.let { return error("Cannot extract: the lines use '$it', declared before them") }
    if (Regex("\\breturn\\b").containsMatchIn(blockCode)) return error("Cannot extract: the lines return from the function")
    val after = (last + 1..functionEnd).joinToString("\n") { code[it] }
    Regex("\\b(?:val|var)\\s+(\\w+)").findAll(blockCode).map { it.groupValues[1] }
      .firstOrNull { occurrences(after, it).isNotEmpty() }?.let { return error("Cannot extract: '$it' is used after the lines") }

    val name = unusedName(masked(text), "extracted")
    val functionIndent = indentOf(lines[function])
    val callIndent = indentOf(lines[first])
    val unit = indentOf(lines[function + 1]).removePrefix(functionIndent).ifEmpty { "    " }
    val common = block.filter { lines[it].isNotBlank() }.minOf { indentOf(lines[it]).length }
    val body = block.map { if (lines[it].isBlank()) "" else functionIndent + unit + lines[it].substring(common) }
    val newLines = lines.subList(0, first) + "$callIndent$name()" + lines.subList(last + 1, functionEnd + 1) +
                   listOf("", "${functionIndent}fun $name() {") + body + "$functionIndent}" + lines.subList(functionEnd + 1, lines.size)
    return ExtractResponse(edit(document, newLines.joinToString("\n")), null)
  }
}

/** A `val` or `var` declared at [nameRange], visible up to [scopeEnd], whose value is [initializer] (null when it has none). */
private class Variable(val isVal: Boolean, val name: String, val nameRange: IntRange, val initializer: IntRange?, val scopeEnd: Int)

/** The variable that the identifier at [offset] declares or uses. */
private fun variableAt(text: String, offset: Int): Variable? {
  val code = masked(text)
  var start = offset
  while (start > 0 && code[start - 1].isIdentifierPart()) start--
  var end = offset
  while (end < code.length && code[end].isIdentifierPart()) end++
  if (start == end || code[start].isDigit()) return null
  val name = code.substring(start, end)
  return Regex("\\b(val|var)\\s+${Regex.escape(name)}\\b").findAll(code).mapNotNull { declaration ->
    val nameRange = declaration.groups[0]!!.range.last - name.length + 1..declaration.range.last
    var depth = 0
    var scopeEnd = code.length
    for (i in nameRange.last until code.length) {
      if (code[i] == '{') depth++
      if (code[i] == '}' && --depth < 0) { scopeEnd = i; break }
    }
    if (nameRange.first > end || offset > scopeEnd) return@mapNotNull null
    val lineEnd = lineEnd(code, nameRange.last)
    val equals = Regex("^\\s*(?::[^=]*)?=(?!=)").find(code.substring(nameRange.last + 1, lineEnd))
    val initializer = equals?.let { m ->
      val from = nameRange.last + 1 + m.range.last + 1
      val value = code.substring(from, lineEnd)
      from + (value.length - value.trimStart().length) until from + value.trimEnd().length
    }
    Variable(declaration.groupValues[1] == "val", name, nameRange, initializer, scopeEnd)
  }.lastOrNull()
}

class BackendInline : InlineApi {
  override suspend fun canInline(position: SourcePosition): Boolean =
    openDocument(position.file)?.let { variableAt(it.text.toString(), position.offset.toInt()) } != null

  private fun usages(text: String, variable: Variable): List<IntRange> =
    occurrences(masked(text), variable.name, variable.nameRange.last + 1, variable.scopeEnd)

  /** The usages of a top-level [variable] of [document] in the other open documents, where its name stands for it. */
  private fun usagesElsewhere(document: DocumentEntity, variable: Variable): Map<DocumentEntity, List<IntRange>> {
    val declaration = declarationsOf(document).firstOrNull { it.nameRange.start.toInt() == variable.nameRange.first }
    if (declaration == null || declaration.isLocal || declaration.container != null) return emptyMap()
    return DocumentEntity.all().filter { it != document }.associateWith { other ->
      val code = masked(other.text.toString())
      occurrences(code, variable.name, 0, code.length)
        .filter { usage -> resolve(other, usage.first.toLong()).any { it.document == document && it.nameRange == declaration.nameRange } }
    }.filterValues { it.isNotEmpty() }
  }

  override suspend fun getExpressions(location: SymbolLocation): List<SymbolLocation> {
    val document = openDocument(location.file) ?: return emptyList()
    val text = document.text.toString()
    val variable = variableAt(text, location.rebase().targetRange.start.toInt()) ?: return emptyList()
    return usages(text, variable).map { SymbolLocation(document.file, TextRange(it.first, it.last + 1), document.timestamp) }
  }

  override suspend fun inline(location: SymbolLocation): List<InlineResponse> {
    val document = openDocument(location.file) ?: return emptyList()
    val text = document.text.toString()
    val offset = location.rebase().targetRange.start.toInt()
    val variable = variableAt(text, offset) ?: return emptyList()
    val usages = usages(text, variable)
    val elsewhere = usagesElsewhere(document, variable)
    val initializer = variable.initializer
    fun error(message: String) = listOf(InlineResponse("Inline '${variable.name}'", noChanges, message, false))
    when {
      !variable.isVal -> return error("Cannot inline '${variable.name}': it is a var, whose value may change")
      initializer == null -> return error("Cannot inline '${variable.name}': it has no initializer")
      usages.isEmpty() && elsewhere.isEmpty() -> return error("Cannot inline '${variable.name}': it is never used")
      depthChange(text.substring(initializer)) != 0 -> return error("Cannot inline '${variable.name}': its value spans several lines")
    }
    val value = text.substring(initializer!!)
    val parser = ExpressionParser(tokens(value, 0, value.length))
    parser.expression()
    fun replacement(code: String, usage: IntRange): String {
      val before = code.substring(0, usage.first).trimEnd().lastOrNull()
      val after = code.substring(usage.last + 1).trimStart().firstOrNull()
      val wrap = parser.binary && (before != null && before in "*/%+-!." || after != null && after in "*/%+-.")
      return if (wrap) "($value)" else value
    }
    fun inlined(text: String, replaced: List<IntRange>, removeDeclaration: Boolean): String {
      val declarationLine = lineStart(text, variable.nameRange.first) until lineEnd(text, variable.nameRange.first) + 1
      val edits = replaced.map { it to replacement(masked(text), it) } + (if (removeDeclaration) listOf(declarationLine to "") else emptyList())
      return edits.sortedByDescending { it.first.first }.fold(text) { t, (range, with) -> t.substring(0, range.first) + with + t.substring(minOf(range.last + 1, t.length)) }
    }
    // the usages in the other open documents are inlined too, and their imports of it go
    val import = Regex("^import\\s+[\\w.]*\\b${Regex.escape(variable.name)}[ \\t]*\\n", RegexOption.MULTILINE)
    val allEdits = edit(document, inlined(text, usages, true)).actions +
                   elsewhere.flatMap { (other, used) -> edit(other, inlined(other.text.toString(), used, false).replace(import, "")).actions }
    val all = InlineResponse("Inline all and remove the variable", DaemonApi.QuickFixResponse(allEdits), null, false)
    val atCaret = usages.firstOrNull { offset in it.first..it.last + 1 }
    return if (atCaret == null || usages.size == 1) listOf(all)
    else listOf(all, InlineResponse("Inline this usage and keep the variable", edit(document, inlined(text, listOf(atCaret), false)), null, true))
  }
}
