/*
 * Turns an ExpressionTypePopupEntity into a non-focusable editor popup placed at the top, whose
 * content calls expressionTypePopup with the value the content lambda receives.
 */
package fleet.frontend.code.elementInfo

import fleet.frontend.editor.components.toEditorPopup
import fleet.kernel.plugins.PluginScope
import noria.model.PopupFocusPolicy
import noria.model.PopupPlace
import noria.model.components.editor.EditorPopup

internal object ExpressionTypePopupRenderer : (PluginScope, ExpressionTypePopupEntity) -> EditorPopup {
  override fun invoke(entityPluginScope: PluginScope, entity: ExpressionTypePopupEntity): EditorPopup {
    return entity.toEditorPopup(
      scope = entityPluginScope,
      focusPolicy = PopupFocusPolicy.NonFocusable,
      place = PopupPlace.Top,
      content = {
        expressionTypePopup(it)
      },
    )
  }
}

/**
 * Exposes the singleton as a PluginScope extension function type, which Kotlin accepts because a
 * receiver lambda type shares the (PluginScope, ExpressionTypePopupEntity) signature.
 */
internal val expressionTypePopupRenderer: PluginScope.(ExpressionTypePopupEntity) -> EditorPopup = ExpressionTypePopupRenderer
