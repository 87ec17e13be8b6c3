/*
 * Models an editor popup as a rhizomedb entity whose one required attribute holds a serialized set
 * of snippets, each paired with a prefix.
 */
package fleet.frontend.code.snippets

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EditorPopupEntity
import kotlinx.serialization.builtins.SetSerializer

data class SnippetPopupEntity(override val eid: EID) :
  EditorPopupEntity {
  val snippets by SnippetsAttr

  companion object : EntityType<SnippetPopupEntity>(SnippetPopupEntity::class, { SnippetPopupEntity(it) }, EditorPopupEntity) {
    // As a set, it drops duplicate snippet-and-prefix pairs, since data class equality compares
    // both fields.
    val SnippetsAttr: Attributes<SnippetPopupEntity>.Required<Set<SnippetWithPrefix>> =
      requiredValue("snippets", SetSerializer(SnippetWithPrefix.serializer()))
  }
}
