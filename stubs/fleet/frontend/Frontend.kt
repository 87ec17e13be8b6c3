/* Stand-in for the host frontend (fleet.frontend): the plugin scope that composables see, and renderers that turn a popup entity into an editor popup. */
package fleet.frontend

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EntityRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.model.components.editor.EditorPopup

/** The scope of the plugin whose UI is composed. */
val LocalPluginScope: ProvidableCompositionLocal<PluginScope> = staticCompositionLocalOf { error("no plugin scope is provided") }

/** Registers [render], which makes the editor popup shown for each entity of [type]. */
fun <E : Entity> ContributionScope.editorPopupRenderer(type: EntityType<E>, render: PluginScope.(E) -> EditorPopup) {
  val scope = pluginScope
  contribute("renderer", type.kClass.simpleName ?: "", EntityRenderer(type) { entity -> scope.render(entity).content(this) })
}
