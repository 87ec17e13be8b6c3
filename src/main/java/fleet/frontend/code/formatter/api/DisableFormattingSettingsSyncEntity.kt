/*
 * Declares an id-only rhizomedb entity type, so the mere presence of an instance in the database
 * serves as a flag.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class DisableFormattingSettingsSyncEntity(
    override val eid: Int,
) : Entity {
    companion object : EntityType<DisableFormattingSettingsSyncEntity>(
        DisableFormattingSettingsSyncEntity::class,
        ::DisableFormattingSettingsSyncEntity
    )
}
