/*
 * Holds the database changes that report a documentation lookup in the editor.
 * PerformShowDocumentationChange opens the popup with the found text, examples and daemon
 * messages. The two ChangeScope extensions show an editor notification instead, one when no
 * service can answer and one when nothing is found. All of them need a ChangeScope, so they must
 * run inside a change.
 */
package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.showEditorNotification
import fleet.protocol.code.documentation.Documentation

internal class PerformShowDocumentationChange(private val editor: EditorEntity,
                                              private val offset: Long,
                                              private val documentation: Documentation?,
                                              private val messages: List<DaemonTooltipData>) : (ChangeScope) -> Unit {
  override operator fun invoke(changeScope: ChangeScope) {
    // A null documentation still reaches showDocumentationPopup, with null text and examples but
    // the messages intact.
    showDocumentationPopup(changeScope, editor, offset, documentation?.text, messages, documentation?.examples)
  }
}

/** No service gives documentation for the editor's document. */
internal fun ChangeScope.noDocumentationChange(editor: EditorEntity, offset: Long) {
  showEditorNotification(editor, offset, null, "Documentation is not available")
}

/** The symbol at [offset] has no documentation, and no problem is there. */
internal fun ChangeScope.emptyDocumentationChange(editor: EditorEntity, offset: Long) {
  showEditorNotification(editor, offset, null, "No documentation found")
}
