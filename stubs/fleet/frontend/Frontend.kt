/*
 * Stand-in for the host frontend's UI registrations (fleet.frontend): renderers of folds and
 * postlines by their data's class, and the plugin's scope where its UI composes.
 */
package fleet.frontend

import andel.lines.Fold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EntityRenderer
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import kotlin.reflect.KClass
import noria.NoriaContext
import noria.model.components.editor.EditorPopup

/** The scope of the plugin whose UI composes: the shell provides it. */
val LocalPluginScope: ProvidableCompositionLocal<PluginScope> = staticCompositionLocalOf { error("no plugin scope") }
@get:JvmName("localPluginScopeAlias")
val localPluginScope: ProvidableCompositionLocal<PluginScope> get() = LocalPluginScope

/** Draws the folds or postlines whose data is of [type]. */
class DataRenderer<T : Any>(val type: KClass<T>, val render: @Composable NoriaContext.(T) -> Unit)

fun <F : Fold> ContributionScope.foldingRenderer(type: KClass<F>, render: @Composable NoriaContext.(F) -> Unit) {
  contribute("foldingRenderer", type.simpleName ?: "", DataRenderer(type, render))
}

fun <P : Any> ContributionScope.postlineRenderer(type: KClass<P>, render: @Composable NoriaContext.(P) -> Unit) {
  contribute("postlineRenderer", type.simpleName ?: "", DataRenderer(type, render))
}

/** A renderer of the postlines of one type on a line, given with the editor's data. */
fun <P : Any> postlineRenderer(
  render: @Composable (List<Pair<Long, P>>, fleet.util.openmap.BoundedOpenMap<andel.editor.Editor, Any>) -> Unit,
): @Composable (List<Pair<Long, P>>, fleet.util.openmap.BoundedOpenMap<andel.editor.Editor, Any>) -> Unit = render

object FeatureFlags {
  /** The Go To panel lists the current file's symbols first. */
  val previewAndPrioritiseFileSymbolsInGotoEverywhere: Boolean = true

  /** The usages of the identifier under the caret are counted in a postline. */
  val showIdentifierUsagesPostline: Boolean = true

  /** Show Quick Fixes tells the user when it finds nothing to offer, even where no problem is. */
  val alwaysShowFeedbackOnEmptyContextActions: Boolean = true
}

/** Registers [render], which makes the editor popup shown for each entity of [type]. */
fun <E : Entity> ContributionScope.editorPopupRenderer(type: EntityType<E>, render: PluginScope.(E) -> EditorPopup) {
  val scope = pluginScope
  contribute("renderer", type.kClass.simpleName ?: "", EntityRenderer(type, { entity -> scope.render(entity).content(this) }, { entity -> scope.render(entity).focusPolicy }))
}

/** Draws the dialogs of [key]; [options] sets how they render. */
class DialogRenderer<T : Entity>(val key: fleet.frontend.layout.DialogKey<T>, val render: @Composable NoriaContext.(fleet.frontend.layout.DialogEntity<T>, androidx.compose.ui.Modifier) -> Unit)

fun <T : Entity> ContributionScope.dialogRenderer(
  key: fleet.frontend.layout.DialogKey<T>,
  options: fleet.frontend.navigation.RenderOptions.() -> Unit,
  render: @Composable NoriaContext.(fleet.frontend.layout.DialogEntity<T>, androidx.compose.ui.Modifier) -> Unit,
) {
  fleet.frontend.navigation.RenderOptions().options()
  contribute("dialogRenderer", key.id, DialogRenderer(key, render))
}

/** Draws the inlays whose data is of [type]. */
fun <I : Any> ContributionScope.inlayRenderer(type: KClass<I>, render: @Composable NoriaContext.(I) -> Unit) {
  contribute("inlayRenderer", type.simpleName ?: "", DataRenderer(type, render))
}

/** Draws the interlines whose data is of [type]; the second argument is what the editor knows of where it draws (none in the shell). */
fun <I : Any> ContributionScope.interlineRenderer(type: KClass<I>, render: @Composable NoriaContext.(I, Any?) -> Unit) {
  contribute("interlineRenderer", type.simpleName ?: "", DataRenderer(type) { interline -> render(interline, null) })
}
