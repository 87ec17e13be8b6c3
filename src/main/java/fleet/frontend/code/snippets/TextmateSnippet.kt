/*
 * The TextMate snippet syntax: a body is parsed into a tree of text, placeholders ($1, ${1:default},
 * ${1|one,two|}) and variables ($NAME, ${NAME:default}); variables are resolved to text, and the
 * tree is rendered to the text to insert with the ranges of its placeholders.
 */
package fleet.frontend.code.snippets

/** A part of a snippet's tree. */
sealed class Marker

/** Plain text; `\$`, `\}` and `\\` stand for the char itself. */
class Text(var value: String) : Marker()

/** A tab stop: `$1`, or `${1:default}` whose default may hold further markers. */
class Placeholder(val index: Int, val children: MutableList<Marker>) : Marker()

/** `${1|one,two|}`: a tab stop whose text is one of [options], the first until another is chosen. */
class Choice(val index: Int, val options: List<String>) : Marker()

/** `$NAME` or `${NAME:default}`: text that a [VariableResolver] gives, else its default. */
class Variable(val name: String, val children: MutableList<Marker>) : Marker()

class TextmateSnippet(val children: MutableList<Marker>) {
  /** Visits every marker, parents before children, while [visitor] says to go on. */
  fun walk(visitor: (Marker) -> Boolean) {
    fun visit(markers: List<Marker>): Boolean {
      for (marker in markers) {
        if (!visitor(marker)) return false
        val nested = when (marker) {
          is Placeholder -> marker.children
          is Variable -> marker.children
          else -> emptyList()
        }
        if (!visit(nested)) return false
      }
      return true
    }
    visit(children)
  }
}

/** Gives a variable's text, null where it knows none. */
interface VariableResolver {
  fun resolve(variable: Variable): String?
}

/** The variables that TextMate snippets may use. */
enum class TextMateVariable {
  TM_SELECTED_TEXT, TM_CURRENT_LINE, TM_CURRENT_WORD, TM_LINE_INDEX, TM_LINE_NUMBER, TM_FILENAME, TM_FILENAME_BASE,
  TM_DIRECTORY, TM_FILEPATH, RELATIVE_FILEPATH, CLIPBOARD, WORKSPACE_FOLDER, WORKSPACE_NAME,
  CURRENT_YEAR, CURRENT_YEAR_SHORT, CURRENT_MONTH, CURRENT_MONTH_NAME, CURRENT_MONTH_NAME_SHORT, CURRENT_DATE,
  CURRENT_DAY_NAME, CURRENT_DAY_NAME_SHORT, CURRENT_HOUR, CURRENT_MINUTE, CURRENT_SECOND, CURRENT_SECONDS_UNIX,
  RANDOM, RANDOM_HEX, UUID, BLOCK_COMMENT_START, BLOCK_COMMENT_END, LINE_COMMENT;

  companion object {
    fun nullableValueOf(name: String): TextMateVariable? = entries.firstOrNull { it.name == name }
  }
}

/** Parses a snippet body; what does not parse as a placeholder or a variable stays text. */
fun parseTextmateSnippet(body: String): TextmateSnippet = TextmateSnippet(SnippetParser(body).markers(null))

private class SnippetParser(private val body: String) {
  private var pos = 0

  /** Markers until [closing] (consumed) or the end. */
  fun markers(closing: Char?): MutableList<Marker> {
    val out = mutableListOf<Marker>()
    val text = StringBuilder()
    fun flush() {
      if (text.isNotEmpty()) out.add(Text(text.toString()))
      text.setLength(0)
    }
    while (pos < body.length) {
      val c = body[pos]
      when {
        c == closing -> {
          pos++
          flush()
          return out
        }
        c == '\\' && body.getOrNull(pos + 1)?.let { it == '$' || it == '}' || it == '\\' } == true -> {
          text.append(body[pos + 1])
          pos += 2
        }
        c == '$' -> {
          val start = pos
          val marker = dollar()
          if (marker == null) {
            pos = start + 1
            text.append('$')
          }
          else {
            flush()
            out.add(marker)
          }
        }
        else -> {
          text.append(c)
          pos++
        }
      }
    }
    flush()
    return out
  }

  /** The marker at a `$`, or null where none is written there. */
  private fun dollar(): Marker? {
    pos++
    val number = digits()
    if (number != null) return Placeholder(number, mutableListOf())
    val name = name()
    if (name != null) return Variable(name, mutableListOf())
    if (body.getOrNull(pos) != '{') return null
    pos++
    val index = digits()
    if (index != null) {
      return when (body.getOrNull(pos)) {
        '}' -> Placeholder(index, mutableListOf()).also { pos++ }
        ':' -> {
          pos++
          val children = markers('}')
          Placeholder(index, children)
        }
        '|' -> choice(index)
        else -> null
      }
    }
    val variable = name() ?: return null
    return when (body.getOrNull(pos)) {
      '}' -> Variable(variable, mutableListOf()).also { pos++ }
      ':' -> {
        pos++
        Variable(variable, markers('}'))
      }
      // a transform (/regex/format/options): the variable is kept, the transform is not applied
      '/' -> body.indexOf('}', pos).takeIf { it >= 0 }?.let { end -> pos = end + 1; Variable(variable, mutableListOf()) }
      else -> null
    }
  }

  private fun choice(index: Int): Marker? {
    pos++
    val options = mutableListOf<String>()
    val option = StringBuilder()
    while (pos < body.length) {
      val c = body[pos]
      when {
        c == '\\' && pos + 1 < body.length -> {
          option.append(body[pos + 1])
          pos += 2
        }
        c == ',' -> {
          options.add(option.toString())
          option.setLength(0)
          pos++
        }
        c == '|' && body.getOrNull(pos + 1) == '}' -> {
          options.add(option.toString())
          pos += 2
          return Choice(index, options)
        }
        else -> {
          option.append(c)
          pos++
        }
      }
    }
    return null
  }

  private fun digits(): Int? {
    val start = pos
    while (pos < body.length && body[pos].isDigit()) pos++
    return if (pos > start) body.substring(start, pos).toInt() else null
  }

  private fun name(): String? {
    if (pos >= body.length || !(body[pos] == '_' || body[pos].isLetter())) return null
    val start = pos
    while (pos < body.length && (body[pos] == '_' || body[pos].isLetterOrDigit())) pos++
    return body.substring(start, pos)
  }
}

/** Replaces each variable by its text; one the resolver does not know by its default, or by its name where it has none. */
fun TextmateSnippet.resolveVariables(resolver: VariableResolver) {
  fun resolveIn(markers: MutableList<Marker>) {
    val resolved = markers.flatMap { marker ->
      when (marker) {
        is Variable -> resolver.resolve(marker)?.let { listOf(Text(it)) }
                       ?: marker.children.ifEmpty { mutableListOf<Marker>(Text(marker.name)) }.also { resolveIn(it) }
        is Placeholder -> listOf(marker.also { resolveIn(it.children) })
        else -> listOf(marker)
      }
    }
    markers.clear()
    markers.addAll(resolved)
  }
  resolveIn(children)
}

/** The text of a snippet and where its placeholders stand in it. */
class RenderedSnippet(val text: String, val placeholders: List<Pair<Int, IntRange>>, val choices: Map<Int, List<String>>) {
  /** Placeholder indices in the order that next-placeholder visits them: 1, 2, ... and the final $0 last. */
  val indices: List<Int> get() = placeholders.map { it.first }.distinct().sortedWith(compareBy({ it == 0 }, { it }))
}

/**
 * The snippet's text. An empty tab stop repeats the default that another stop of its index has;
 * without a $0, the snippet ends with an empty one.
 */
fun TextmateSnippet.render(): RenderedSnippet {
  val defaults = HashMap<Int, List<Marker>>()
  walk { marker ->
    if (marker is Placeholder && marker.children.isNotEmpty()) defaults.putIfAbsent(marker.index, marker.children)
    true
  }
  val text = StringBuilder()
  val placeholders = mutableListOf<Pair<Int, IntRange>>()
  val choices = HashMap<Int, List<String>>()
  fun render(markers: List<Marker>) {
    for (marker in markers) {
      when (marker) {
        is Text -> text.append(marker.value)
        is Variable -> render(marker.children)
        is Choice -> {
          val start = text.length
          text.append(marker.options.firstOrNull().orEmpty())
          placeholders.add(marker.index to (start until text.length))
          choices[marker.index] = marker.options
        }
        is Placeholder -> {
          val start = text.length
          render(marker.children.ifEmpty { defaults[marker.index].orEmpty() })
          placeholders.add(marker.index to (start until text.length))
        }
      }
    }
  }
  render(children)
  if (placeholders.none { it.first == 0 }) placeholders.add(0 to (text.length until text.length))
  return RenderedSnippet(text.toString(), placeholders, choices)
}
