/* Stand-in for the host's comment support (fleet.frontend.lang.commenter): how a language writes comments. */
package fleet.frontend.lang.commenter

import fleet.common.document.DocumentEntity
import fleet.common.document.languageId

/** How a language writes comments; [T] is what its plugin comments with, unused here. */
interface Commenter<T> {
  val lineCommentPrefix: String?
  val blockCommentPrefix: String?
  val blockCommentSuffix: String?
}

private object BraceLanguageCommenter : Commenter<Unit> {
  override val lineCommentPrefix: String = "//"
  override val blockCommentPrefix: String = "/*"
  override val blockCommentSuffix: String = "*/"
}

/** The commenter of the document's language: the brace languages comment with // and slash-star; others have none. */
val DocumentEntity.commenter: Commenter<*>?
  get() = when (languageId?.id) {
    "kotlin", "java" -> BraceLanguageCommenter
    else -> null
  }
