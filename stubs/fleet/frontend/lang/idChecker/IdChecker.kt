/* Stand-in for the host's identifier rules (fleet.frontend.lang.idChecker): what a document's language takes as an identifier. */
package fleet.frontend.lang.idChecker

import fleet.common.document.DocumentEntity

interface IdChecker {
  fun isId(text: CharSequence): Boolean
}

private val keywords = setOf(
  "as", "break", "class", "continue", "do", "else", "false", "for", "fun", "if", "import", "in", "interface", "is",
  "null", "object", "package", "return", "super", "this", "throw", "true", "try", "typealias", "val", "var", "when", "while",
)

/** The brace languages' rule: a letter or `_`, then letters, digits or `_`, and no keyword. */
private object BraceLanguageIdChecker : IdChecker {
  override fun isId(text: CharSequence): Boolean =
    text.isNotEmpty() && (text[0].isLetter() || text[0] == '_') && text.all { it.isLetterOrDigit() || it == '_' } && text.toString() !in keywords
}

val DocumentEntity.idChecker: IdChecker get() = BraceLanguageIdChecker

@JvmName("idCheckerOf")
fun DocumentEntity.getIdChecker(): IdChecker = idChecker
