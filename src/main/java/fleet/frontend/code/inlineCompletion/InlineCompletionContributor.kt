/*
 * What another plugin (an AI completion service) hands in to make inline completions: it computes a
 * suggestion for an editor at an anchor, brings a shown suggestion up to date after each edit, and
 * hears what became of its suggestions.
 */
package fleet.frontend.code.inlineCompletion

import fleet.common.document.EditorEntity
import fleet.common.document.LocalAnchor
import fleet.util.openmap.BoundedOpenMap

interface InlineCompletionContributor {
  /** The suggestion for [editor] at [anchor], or null for none. */
  suspend fun complete(editor: EditorEntity, anchor: LocalAnchor): InlineCompletionSuggestion?

  /** [suggestion] as it stands after the editor's last edit (in the edit's transaction), or null where the edit does not match it. */
  fun updateSuggestion(editor: EditorEntity, anchor: LocalAnchor, suggestion: InlineCompletionSuggestion): InlineCompletionSuggestion?

  /** Told what became of the suggestion of [meta]. */
  fun report(eventType: InlineCompletionEventType, meta: BoundedOpenMap<InlineCompletionContributor, Any>)
}

/** What became of a suggestion. */
sealed class InlineCompletionEventType {
  data object CompletionShown : InlineCompletionEventType()

  sealed class Declined : InlineCompletionEventType() {
    data object UnmatchedTyping : Declined()
    data object CaretMoved : Declined()
  }
}
