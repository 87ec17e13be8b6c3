package fleet.frontend.code.parameter

import com.jetbrains.rhizomedb.entities
import fleet.frontend.code.CodePlugin
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.actions.EditorTypingHook
import fleet.frontend.editor.actions.TypingEventArgumentsProvider
import fleet.frontend.editor.multiCaret
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga

/**
 * A `(` typed right after a name pops parameter info up once the auto-popup delay has passed,
 * unless the editor shows it already (then the open popup follows the caret).
 */
internal class ShowParameterInfoTypingHook : EditorTypingHook {
  override fun onTyping(argumentsProvider: TypingEventArgumentsProvider) {
    if (argumentsProvider.typedText != "(") return
    val editor = argumentsProvider.editor
    val caret = editor.multiCaret.primaryCaret.offset.toInt()
    val beforeParenthesis = editor.document.text.toString().getOrNull(caret - 2) ?: return
    if (!beforeParenthesis.isLetterOrDigit() && beforeParenthesis != '_') return
    if (EditorComponentEntity.editorAttr.entities(editor).any { it is ParameterInfoEntity }) return
    findPluginScope(CodePlugin).saga(editor, body = ParameterInfoTypingJob(argumentsProvider))
  }
}
