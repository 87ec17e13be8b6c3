/*
 * What a language says about completion while typing: which typed chars start completion, which
 * are sequence points (after them completion starts anew) and which end it.
 */
package fleet.frontend.code.completion

import andel.text.charSequence
import fleet.common.language.MediaType
import fleet.api.workspace.document.LanguageId
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.frontend.editor.getMultiCaret

/** A language's judgement, from its syntax tree, of whether completion should stop. */
interface CompletionConfidence

interface CompletionPopupSpecifics {
  fun symbolIsCompletionStart(textUntilMainCaretPosition: CharSequence): Boolean
  fun symbolIsCompletionSequencePoint(textUntilMainCaretPosition: CharSequence): Boolean
  fun symbolIsCompletionTerminator(textUntilMainCaretPosition: CharSequence): Boolean
  fun symbolAllowsAutoPopup(textUntilMainCaretPosition: CharSequence): Boolean
  fun astBasedCompletionTerminator(): CompletionConfidence?

  /** Whether the char just typed ends the completion that is open. */
  fun isCompletionTerminator(argumentsProvider: TypingEventArgumentsProvider): Boolean {
    val editor = argumentsProvider.editor
    val caretOffset = editor.getMultiCaret().primaryCaret.offset
    return caretOffset > 0 && symbolIsCompletionTerminator(editor.document.text.view().charSequence(0, caretOffset))
  }
}

/** The specifics registered for the language, else the default ones. */
fun completionPopupSpecificsForLanguage(languageId: LanguageId?): CompletionPopupSpecifics =
  languageId?.let { id -> CompletionPopupSpecificsHolder.all().firstOrNull { id in it.applicableLanguages }?.popupSpecifis }
  ?: DefaultCompletionPopupSpecifics.instance

@JvmName("completionPopupSpecificsOf")
fun LanguageId?.completionPopupSpecificsForLanguage(): CompletionPopupSpecifics = completionPopupSpecificsForLanguage(this)

/** What completion does by media type. */
object SupportedMediaTypes {
  private val proseMediaTypes = setOf("text/text", "text/plain", "text/markdown")

  /** In prose, an auto-popup preselects no item: Enter goes on typing. */
  fun getRemovePreselection(mediaType: MediaType): Boolean = mediaType.mediaType in proseMediaTypes
}
