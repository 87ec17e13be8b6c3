/*
 * Lets implementations veto inline completion for a given editor.
 */
package fleet.frontend.code.inlineCompletion

import fleet.common.document.EditorEntity

fun interface InlineCompletionSuppressor {

  fun isSuppressedFor(editor: EditorEntity): Boolean

}
