/*
 * Turns a documentation tooltip entity into a non-focusable editor popup for the given plugin
 * scope, with DocumentationTooltipContent as the composable that draws the tooltip's body,
 * mirroring the popup variant.
 */
package fleet.frontend.code.daemon.ui

import fleet.frontend.code.documentation.DocumentationTooltipEntity
import fleet.frontend.editor.components.toEditorPopup
import fleet.kernel.plugins.PluginScope
import noria.model.PopupFocusPolicy
import noria.model.components.editor.EditorPopup

private object DocumentationTooltipEditorPopup : (PluginScope, DocumentationTooltipEntity) -> EditorPopup {
  override fun invoke(editorPopupRenderer: PluginScope, item: DocumentationTooltipEntity): EditorPopup =
    item.toEditorPopup(scope = editorPopupRenderer, focusPolicy = PopupFocusPolicy.NonFocusable,
                       content = DocumentationTooltipContent)
}
