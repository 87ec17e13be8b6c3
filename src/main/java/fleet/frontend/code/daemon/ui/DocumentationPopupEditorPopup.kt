/*
 * Turns a documentation popup entity into a non-focusable editor popup for the given plugin scope,
 * with DocumentationPopupContent as the composable that draws the popup's body.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.code.documentation.DocumentationPopupEntity
import fleet.frontend.editor.components.toEditorPopup
import fleet.kernel.plugins.PluginScope
import noria.model.PopupFocusPolicy
import noria.model.components.editor.EditorPopup

private object DocumentationPopupEditorPopup : (PluginScope, DocumentationPopupEntity) -> EditorPopup {
  override fun invoke(editorPopupRenderer: PluginScope, item: DocumentationPopupEntity): EditorPopup =
    item.toEditorPopup(scope = editorPopupRenderer, focusPolicy = PopupFocusPolicy.NonFocusable,
                       content = DocumentationPopupContent)
}
