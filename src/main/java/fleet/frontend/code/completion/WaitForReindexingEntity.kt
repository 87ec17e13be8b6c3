/*
 * Declares a rhizomedb entity type that links one editor; CASCADE_DELETE_BY makes the entity go
 * away when that editor is deleted.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.EditorEntity

data class WaitForReindexingEntity(override val eid: Int) : Entity {
    companion object : EntityType<WaitForReindexingEntity>(WaitForReindexingEntity::class, ::WaitForReindexingEntity) {
        val EditorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    }

    /**
     * Reads go through EditorAttr, so the reference is always present.
     */
    val editor: EditorEntity by EditorAttr
}
