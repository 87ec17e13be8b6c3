/*
 * Decides how the stop-snippet action is presented. It reads the required editor and hides the
 * action while a completion session is attached to that editor; otherwise it attaches
 * StopSnippetActionCallback for that editor.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.entities

import fleet.common.document.EditorEntity
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.editor.EditorComponentEntity

import noria.model.PresenterScope
import noria.model.Requirement

internal class StopSnippetActionDynamic(private val editorEntity: Requirement<EditorEntity>) : (PresenterScope) -> Unit {
  override fun invoke(dynamic: PresenterScope) {
    val editor = dynamic.getValue(editorEntity)
    // Collects every entity whose EditorComponentEntity.editorAttr points at this editor and keeps
    // only the completion sessions.
    val completion = entities(EditorComponentEntity.editorAttr, editor)
      .filterIsInstance<CompletionSessionEntity>()

    // hidden while a completion session is open in this editor
    if (completion.isNotEmpty()) dynamic.setHidden(true)
    else dynamic.callback(StopSnippetActionCallback(editor))
  }
}
