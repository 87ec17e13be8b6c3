/* Stand-in for the host's editor components (fleet.frontend.editor): entities that belong to one editor. */
package fleet.frontend.editor

import andel.editor.DocumentComponent
import andel.editor.EditorComponentKey
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity

/** A component of one editor (and of its document); the editor holds it under [editorKey]. */
interface EditorComponentEntity : DocumentComponentEntity {
  val editor: EditorEntity get() = this[editorAttr]
  val editorKey: EditorComponentKey<DocumentComponent> get() = EditorComponentEntity

  companion object : Mixin<EditorComponentEntity>(EditorComponentEntity::class, DocumentComponentEntity), EditorComponentKey<DocumentComponent> {

    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    @get:JvmName("editorAttrAlias") val EditorAttr get() = editorAttr
  }
}
