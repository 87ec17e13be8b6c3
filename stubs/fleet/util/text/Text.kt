/* Stand-in for the host's text utilities (fleet.util.text). */
package fleet.util.text

/** The English plural of the word where [condition] holds. */
fun String.pluralizeIf(condition: Boolean): String = if (!condition) this else if (endsWith("s")) this + "es" else this + "s"

/** Which way a walk over text goes. */
enum class Direction { FORWARD, BACKWARD }

/** One code point of a text, with the chars it takes. */
@JvmInline
value class Codepoint(val codepoint: Int) {
  val charCount: Int get() = Character.charCount(codepoint)

  companion object {
    fun isUnicodeIdentifierPart(c: Char): Boolean = Character.isUnicodeIdentifierPart(c)
    fun isUnicodeIdentifierPart(codepoint: Codepoint): Boolean = Character.isUnicodeIdentifierPart(codepoint.codepoint)
    fun isJavaIdentifierPart(c: Char): Boolean = Character.isJavaIdentifierPart(c)
  }
}

/** The code points from [offset] on, forward, or backward from the one before it. */
fun CharSequence.codepoints(offset: Int, direction: Direction): Sequence<Codepoint> = sequence {
  var i = offset
  if (direction == Direction.FORWARD) {
    while (i < length) {
      val cp = Character.codePointAt(this@codepoints, i)
      yield(Codepoint(cp))
      i += Character.charCount(cp)
    }
  } else {
    while (i > 0) {
      val cp = Character.codePointBefore(this@codepoints, i)
      yield(Codepoint(cp))
      i -= Character.charCount(cp)
    }
  }
}

@JvmName("pluralizeIfOf")
fun pluralizeIf(text: String, condition: Boolean): String = text.pluralizeIf(condition)
