/*
 * Defines a durable database entity, annotated version 1, that holds the problems view's sort
 * settings. Its property delegates to a required attribute serialized with the SortBySettings
 * serializer.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Version

import fleet.kernel.DurableEntityType

@Version("1")
public data class ProblemsViewSettingsEntity(
    override val eid: Int,
) : Entity {
    public var sortBySettings: SortBySettings by SortBySettingsAttr

    public companion object : DurableEntityType<ProblemsViewSettingsEntity>(ProblemsViewSettingsEntity::class, 1, ::ProblemsViewSettingsEntity) {

        public val SortBySettingsAttr =
                requiredValue("sortBySettings", SortBySettings.serializer())
    }
}
