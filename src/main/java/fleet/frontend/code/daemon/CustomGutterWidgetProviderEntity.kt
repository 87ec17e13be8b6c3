/*
 * Registers a gutter widget provider as a database entity, keyed by a unique kind string and
 * holding the provider object.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import kotlinx.serialization.builtins.serializer

@ExperimentalGutterWidgetApi
data class CustomGutterWidgetProviderEntity(override val eid: Int) : Entity {
  val kind: String by KindAttr

  val provider: CustomGutterWidgetProvider by ProviderAttr

  companion object : EntityType<CustomGutterWidgetProviderEntity>(CustomGutterWidgetProviderEntity::class, ::CustomGutterWidgetProviderEntity) {
    /**
     * UNIQUE indexing permits one entity per kind value, so each kind maps to one provider.
     */
    val KindAttr = requiredValue("kind", String.serializer(), Indexing.UNIQUE)
    /**
     * Unlike kind, this attribute takes no serializer.
     */
    val ProviderAttr = requiredTransient<CustomGutterWidgetProvider>("provider")
  }
}
