/* Stand-in for the host's editor components (fleet.frontend.editor): entities that belong to one editor. */
package fleet.frontend.editor

import andel.editor.DocumentComponent
import andel.editor.EditorComponentKey
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.get
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity

/** A component of one editor (and of its document); the editor holds it under [editorKey], by default one key per entity class. */
interface EditorComponentEntity<T : DocumentComponent> : DocumentComponentEntity {
  val editor: EditorEntity get() = this[editorAttr]

  @Suppress("UNCHECKED_CAST")
  val editorKey: EditorComponentKey<T> get() = ClassComponentKey(this::class) as EditorComponentKey<T>

  companion object : Mixin<EditorComponentEntity<*>>(EditorComponentEntity::class, DocumentComponentEntity) {
    val editorAttr = requiredRef<EditorEntity>("editor", RefFlags.CASCADE_DELETE_BY)
    @get:JvmName("editorAttrAlias") val EditorAttr get() = editorAttr
  }
}

private data class ClassComponentKey(val kClass: kotlin.reflect.KClass<*>) : EditorComponentKey<DocumentComponent>
