package fleet.frontend.code.documentation

import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired

import fleet.frontend.editor.components.EditorPopupEntity
import fleet.protocol.code.documentation.DocumentationExample

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

interface BaseDocEntity : EditorPopupEntity {
  val content: String? get() = getOptional(contentAttr)
  val errorMessages: List<DaemonTooltipData> get() = getRequired(errorMessagesAttr)
  val fixesCount: Int get() = getRequired(fixesCountAttr)
  val applyAltEnter: Boolean get() = getRequired(applyAltEnterAttr)
  val applyPrimaryFix: Boolean get() = getRequired(applyPrimaryFixAttr)
  val examples: List<DocumentationExample> get() = getRequired(examplesAttr)

  companion object : Mixin<BaseDocEntity>(BaseDocEntity::class, EditorPopupEntity) {
    val contentAttr = optionalValue("content", String.serializer())
    val errorMessagesAttr = requiredTransient<List<DaemonTooltipData>>("errorMessages")
    val fixesCountAttr = requiredValue("fixesCount", Int.serializer())
    val applyAltEnterAttr = requiredValue("applyAltEnter", Boolean.serializer())
    val applyPrimaryFixAttr = requiredValue("applyPrimaryFix", Boolean.serializer())
    val examplesAttr = requiredValue("examples", ListSerializer(DocumentationExample.serializer()))
  }
}
