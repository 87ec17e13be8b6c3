package fleet.frontend.code.daemon.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.PluginScope

/**
 * Disposable effect that, when disposed, deletes the problems view associated with the editor if it is marked as closing.
 */
class ClosingProblemsViewEffect(private val editor: EditorEntity, private val pluginScope: PluginScope) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
    return object : DisposableEffectResult {
      override fun dispose() {
        // when disposing, check if the editor still exists and if the associated problems view is marked as closing
        if (editor.exists()) {
          val closingProblemsView = entity(ProblemsViewEntity.editorAttr, editor)
          if (closingProblemsView?.closing == true)
          // it is still marked as closing, so we delete it
          pluginScope.changeAsync {
            closingProblemsView.let { closingProblemsViewEntity ->
              deleteProblemsView(closingProblemsViewEntity)
            }
          }
        }
      }
    }
  }
}
