/* Stand-in for the host's typing hooks (fleet.frontend.editor.actions): after each typed char, the hooks run by priority, highest first. */
package fleet.frontend.editor.actions

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity
import kotlinx.serialization.builtins.serializer

class TypingEventArgumentsProvider(val editor: EditorEntity, val typedText: String)

interface EditorTypingHook {
  fun onTyping(argumentsProvider: TypingEventArgumentsProvider)
}

data class EditorTypingHookEntity(override val eid: EID) : Entity {
  val priority: Int by priorityAttr
  val hook: EditorTypingHook by hookAttr

  companion object : EntityType<EditorTypingHookEntity>(EditorTypingHookEntity::class, ::EditorTypingHookEntity) {
    val priorityAttr = requiredValue("priority", Int.serializer())
    val hookAttr = requiredTransient<EditorTypingHook>("hook")
  }
}

fun runTypingHooks(arguments: TypingEventArgumentsProvider) {
  EditorTypingHookEntity.all().sortedByDescending { it.priority }.forEach { it.hook.onTyping(arguments) }
}

/** Whether [editor] shows popups that matter more than a tooltip. */
fun hasMeaningfulPopups(editor: fleet.common.document.EditorEntity): Boolean =
  com.jetbrains.rhizomedb.entities(fleet.frontend.editor.EditorComponentEntity.editorAttr, editor)
    .any { it is fleet.frontend.editor.components.EditorPopupEntity && it !is fleet.frontend.editor.components.EditorTooltip }
