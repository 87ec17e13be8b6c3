/* Stand-in for the host's text utilities (fleet.util.text). */
package fleet.util.text

/** The English plural of the word where [condition] holds. */
fun String.pluralizeIf(condition: Boolean): String = if (!condition) this else if (endsWith("s")) this + "es" else this + "s"
