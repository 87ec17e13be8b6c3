/* Stand-in for the host's editor components (fleet.frontend.editor): entities that belong to one editor. */
package fleet.frontend.editor

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.document.EditorEntity

interface EditorComponentEntity : Entity {
  val editor: EditorEntity get() = this[editorAttr]

  companion object : Mixin<EditorComponentEntity>(EditorComponentEntity::class) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    @get:JvmName("editorAttrAlias") val EditorAttr get() = editorAttr
  }
}
