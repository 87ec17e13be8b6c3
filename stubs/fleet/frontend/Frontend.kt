/*
 * Stand-in for the host frontend's UI registrations (fleet.frontend): renderers of editor popups
 * and of inlays, and the plugin's scope as the UI sees it.
 */
package fleet.frontend

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.editorPopupRenderer as componentsEditorPopupRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import kotlin.reflect.KClass

/** The scope of the plugin whose UI is drawn. */
val localPluginScope: ProvidableCompositionLocal<PluginScope> = staticCompositionLocalOf { error("no plugin scope is provided") }
val LocalPluginScope: ProvidableCompositionLocal<PluginScope> @JvmName("localPluginScopeAlias") get() = localPluginScope

fun <E : Entity> ContributionScope.editorPopupRenderer(type: EntityType<E>, render: @Composable NoriaContext.(E) -> Unit) =
  componentsEditorPopupRenderer(type, render)

/** Draws the inlays whose data is of one class. */
class InlayRenderer<T : Any>(val type: KClass<T>, val render: @Composable NoriaContext.(T) -> Unit)

fun <T : Any> ContributionScope.inlayRenderer(type: KClass<T>, render: @Composable NoriaContext.(T) -> Unit) {
  contribute("inlayRenderer", type.simpleName ?: "", InlayRenderer(type, render))
}
