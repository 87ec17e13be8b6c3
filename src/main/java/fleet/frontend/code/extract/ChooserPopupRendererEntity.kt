/*
 * Registers a renderer for chooser popups under a Kotlin class; the renderer takes the Noria
 * context and the popup and builds the ListModel that is shown.
 */
package fleet.frontend.code.extract

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.util.logging.KLoggers

import noria.NoriaContext
import noria.ui.components.list.ListModel

import kotlin.reflect.KClass

data class ChooserPopupRendererEntity(override val eid: Int) : Entity {
  val kClass : KClass<*> by KClassAttr 
  val renderer : @Composable (NoriaContext, ChooserPopupEntity<*>) -> ListModel<*> by RendererAttr

  companion object: EntityType<ChooserPopupRendererEntity>(ChooserPopupRendererEntity::class, ::ChooserPopupRendererEntity) {
    /**
     * UNIQUE indexing allows at most one entity to hold a given class, so each class maps to a
     * single renderer.
     */
    val KClassAttr = requiredTransient<KClass<*>>("kClass", Indexing.UNIQUE)
    val RendererAttr = requiredTransient<@Composable (NoriaContext, ChooserPopupEntity<*>) -> ListModel<*>>("renderer")
    internal val logger = KLoggers.logger(ChooserPopupRendererEntity::class)
  }
}
