/*
 * Stand-in for the host's text model (andel.text): immutable text, views, lines and ranges.
 * Written from the plugin's calls; lines are counted from 0, offsets in chars.
 */
package andel.text

import andel.operation.Op
import andel.operation.Operation
import kotlinx.serialization.Serializable
@Serializable
data class TextRange(val start: Long, val end: Long) {
  constructor(start: Int, end: Int) : this(start.toLong(), end.toLong())
  constructor(start: Int, end: Long) : this(start.toLong(), end)
  val length: Long get() = end - start
  fun isEmpty(): Boolean = start == end
  /** The same as [isEmpty], for callers that read it as a property. */
  val isEmpty: Boolean @JvmName("emptyRange") get() = start == end
}

fun TextRange.isNotEmpty(): Boolean = !isEmpty()

/** Whether the ranges overlap or touch. */
fun TextRange.intersectsNonStrict(other: TextRange): Boolean = start <= other.end && other.start <= end

enum class IntersectionType { None, Partial, Inside }

@JvmName("intersectOf")
fun intersect(range: TextRange, other: TextRange): Pair<TextRange, IntersectionType> = range intersect other

/** The common part of two ranges and how they meet; None when they share no char. */
infix fun TextRange.intersect(other: TextRange): Pair<TextRange, IntersectionType> {
  val s = maxOf(start, other.start)
  val e = minOf(end, other.end)
  return when {
    s > e || (s == e && !(isEmpty() || other.isEmpty())) -> TextRange(s, s) to IntersectionType.None
    s == other.start && e == other.end -> TextRange(s, e) to IntersectionType.Inside
    else -> TextRange(s, e) to IntersectionType.Partial
  }
}

class Text(private val chars: String) {
  val charCount: Int get() = chars.length
  fun view(): TextView = TextView(chars)
  val lineCount: Long get() = chars.count { it == '\n' } + 1L
  fun mutableView(): MutableTextView = MutableTextView(chars)
  override fun toString(): String = chars
  override fun equals(other: Any?): Boolean = other is Text && other.chars == chars
  override fun hashCode(): Int = chars.hashCode()

  companion object {
    fun fromString(s: String): Text = Text(s)
  }
}

/** A line of a view: [fromChar, toChar) without its line break. */
class TextLine(internal val source: String, val lineNumber: Long, val fromChar: Long, val toChar: Long) : CharSequence {
  private val content get() = source.substring(fromChar.toInt(), toChar.toInt())
  override val length: Int get() = (toChar - fromChar).toInt()
  override fun get(index: Int): Char = source[fromChar.toInt() + index]
  override fun subSequence(startIndex: Int, endIndex: Int): CharSequence = content.subSequence(startIndex, endIndex)
  override fun toString(): String = content

  val lengthL: Long get() = toChar - fromChar
  /** Where the line ends, its line break left out: [toChar] already leaves it out. */
  val toCharExcludingSeparator: Long get() = toChar
  fun asCharSequence(): CharSequence = content
  /** The chars between the document offsets [from] and [to]. */
  fun text(from: Long, to: Long): CharSequence = source.substring(from.toInt(), to.toInt())
  fun next(): TextLine? = if (toChar < source.length) TextView(source).textLine(lineNumber.toInt() + 1) else null
  fun prev(): TextLine? = if (lineNumber > 0) TextView(source).textLine(lineNumber.toInt() - 1) else null
}

/** The part of the line after its leading spaces and tabs. */
fun TextLine.dropLeadingWhitespace(): TextLine = TextLine(source, lineNumber, toChar - toString().trimStart(' ', '\t').length, toChar)

/** The line number as the line index that [textLine] takes. */
fun Long.getLine(): Int = toInt()

val Long.line: Int @JvmName("lineOf") get() = toInt()

open class TextView(protected var chars: String) {
  val charCount: Int get() = chars.length
  fun string(from: Int, to: Int): String = chars.substring(from, to)
  fun text(): Text = Text(chars)
  val linesCount: Int get() = chars.count { it == '\n' } + 1
  fun lines(): TextLines = TextLines(this)
  override fun toString(): String = chars
}

fun TextView.textLine(line: Int): TextLine {
  val chars = toString()
  var from = 0
  repeat(line) { from = chars.indexOf('\n', from).let { i -> require(i >= 0) { "no line $line" }; i + 1 } }
  val to = chars.indexOf('\n', from).let { if (it < 0) chars.length else it }
  return TextLine(chars, line.toLong(), from.toLong(), to.toLong())
}

fun TextView.textLineAtOffset(offset: Int): TextLine = textLine(toString().substring(0, offset).count { it == '\n' })

fun TextView.insertOperation(offset: Int, text: String): Operation = replaceOperation(offset, offset, text)

/** The replacement in normal form: the insert before the delete, so that offsets at the end of the replaced range move past the new text. */
fun TextView.replaceOperation(startOffset: Int, endOffset: Int, replaceWith: String): Operation =
  andel.operation.normalizeHard(Operation(listOf(Op.Retain(startOffset.toLong()), Op.Delete(string(startOffset, endOffset)), Op.Insert(replaceWith))))

class MutableTextView(chars: String) : TextView(chars) {
  fun edit(operation: Operation) {
    chars = operation.apply(chars)
  }
}

/** The lines of a view; [includeSeparator] only says whether a line's range would take its line break. */
class TextLines(private val view: TextView, val includeSeparator: Boolean = false) {
  fun atCharOffset(offset: Long): TextLine = view.textLineAtOffset(offset.toInt())
  fun offsetToLineNumber(offset: Long): Long = view.toString().substring(0, offset.toInt()).count { it == '\n' }.toLong()
  operator fun get(line: Long): TextLine = view.textLine(line.toInt())
}

fun TextView.textLines(includeSeparator: Boolean = false): TextLines = TextLines(this, includeSeparator)

/** The word around the caret (or, honouring camel humps, the hump of it), null where the caret touches none. */
fun andel.editor.Caret.textAroundOrNull(view: TextView, honorCamelHumps: Boolean): TextRange? {
  val chars = view.toString()
  val offset = this.offset.toInt()
  var start = offset
  var end = offset
  while (start > 0 && chars[start - 1].isLetterOrDigit()) {
    start--
    if (honorCamelHumps && chars[start].isUpperCase()) break
  }
  while (end < chars.length && chars[end].isLetterOrDigit() && !(honorCamelHumps && end > start && chars[end].isUpperCase())) end++
  return if (start == end) null else TextRange(start, end)
}

/** The chars of the view from [start] to [end]. */
fun TextView.charSequence(start: Long = 0, end: Long = charCount.toLong()): CharSequence = string(start.toInt(), end.toInt())

/**
 * The offset where the word right of [offset] in [text] ends: the whitespace first skipped
 * ([skipWhitespace]), then a run of identifier chars, or one other char ([stopAtPunctuation]).
 */
fun textRight(offset: Long, text: TextView, skipWhitespace: Boolean, stopAtPunctuation: Boolean): Long {
  val s = text.toString()
  var i = offset.toInt()
  if (skipWhitespace) while (i < s.length && s[i].isWhitespace()) i++
  fun isWordChar(c: Char) = c.isLetterOrDigit() || c == '_'
  if (i < s.length && !isWordChar(s[i])) return (i + if (stopAtPunctuation) 1 else 0).toLong()
  while (i < s.length && isWordChar(s[i])) i++
  return i.toLong()
}
