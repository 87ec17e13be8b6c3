/*
 * Declares an id-only rhizomedb entity type, whose companion is the EntityType used to create and
 * query its instances.
 */
package fleet.frontend.code.formatter.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class ForceEnableFormattingSettingsSyncEntity(
    override val eid: Int,
) : Entity {
    companion object : EntityType<ForceEnableFormattingSettingsSyncEntity>(
        ForceEnableFormattingSettingsSyncEntity::class,
        ::ForceEnableFormattingSettingsSyncEntity
    )
}
