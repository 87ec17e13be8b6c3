/*
 * Declares the attributes shared by documentation popups as a mixin on EditorPopupEntity. The
 * companion registers each attribute with a name, and a serializer where one is given; the
 * interface properties read those attributes back from the entity. Only content uses getOptional
 * and can be null; every other property uses getRequired.
 */
package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired

import fleet.frontend.editor.components.EditorPopupEntity
import fleet.protocol.code.documentation.DocumentationExample

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

interface BaseDocEntity : EditorPopupEntity {
  val content: String? get() = getOptional(ContentAttr)
  val errorMessages: List<DaemonTooltipData> get() = getRequired(ErrorMessagesAttr)
  val fixesCount: Int get() = getRequired(FixesCountAttr)
  val applyAltEnter: Boolean get() = getRequired(ApplyAltEnterAttr)
  val applyPrimaryFix: Boolean get() = getRequired(ApplyPrimaryFixAttr)
  val examples: List<DocumentationExample> get() = getRequired(ExamplesAttr)

  companion object : Mixin<BaseDocEntity>(BaseDocEntity::class, EditorPopupEntity) {
    val ContentAttr = optionalValue("content", String.serializer())
    // Unlike every other attribute here, this one is declared transient and is given no
    // serializer.
    val ErrorMessagesAttr = requiredTransient<List<DaemonTooltipData>>("errorMessages")
    val FixesCountAttr = requiredValue("fixesCount", Int.serializer())
    val ApplyAltEnterAttr = requiredValue("applyAltEnter", Boolean.serializer())
    val ApplyPrimaryFixAttr = requiredValue("applyPrimaryFix", Boolean.serializer())
    // Each list element goes through DocumentationExample's own serializer, wrapped by
    // ListSerializer.
    val ExamplesAttr = requiredValue("examples", ListSerializer(DocumentationExample.serializer()))
  }
}
