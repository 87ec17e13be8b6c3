/*
 * Renders the inline rename text field inside a fold. The field's state comes from the fold
 * entity's stored input. Edits go through a db cell, which writes back only while the fold still
 * exists and the session has no verdict. In auto-rename-on-typing mode, text that is not an
 * identifier typed in the main fold ends the session. It either confirms, recording the appended
 * suffix as finish text, or cancels. Enter and Escape call the confirm and cancel helpers with the
 * current plugin scope.
 */
package fleet.frontend.code.rename.ui

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists
import fleet.frontend.code.rename.RenameFinishText
import fleet.frontend.code.rename.RenameInputFold
import fleet.frontend.code.rename.RenameInputFoldEntity
import fleet.frontend.code.rename.RenameInputTextEntity
import fleet.frontend.code.rename.cancelRename
import fleet.frontend.code.rename.confirmRename
import fleet.frontend.lang.idChecker.getIdChecker
import fleet.frontend.localPluginScope
import fleet.frontend.ui.db.dbCell
import noria.NoriaContext
import noria.ui.components.TextInputTextStyle
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputColors
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.TextInput
import noria.ui.components.textInputModel
import noria.ui.core.scrollPropagationBlocker
import noria.ui.core.testData
import noria.ui.withModifier

internal data object RenameUIExtFoldingRenderer : FoldRender<RenameInputFold> {
  context(_: NoriaContext)
  @Composable
  override fun invoke(fold: RenameInputFold) {
    scrollPropagationBlocker {
      val foldEntity = fold.entity

      val pluginScope = getCurrent(localPluginScope)

      val textInputState = dbCell({
        // When the fold entity is gone, a fresh input state is read so the field can still render.
        foldEntity.takeIfExists()?.input?.value ?: createTextInputData()
      }) { newName ->
        if (foldEntity.exists() &&
            foldEntity.session.verdict == null) {  // Only works with non-completed sessions
          val currentNameContent = foldEntity.input.value.content
          val newNameContent = newName.content

          val session = foldEntity.session
          if (session.autoRenameOnTypingMode &&
              foldEntity.foldId == session.mainFoldId &&
              !foldEntity.editor.document.getIdChecker().isId(newNameContent)) {
            // Example: current "foo", typed "foo." rejected by the checker: the prefix matches, so
            // "." is the finish text and the rename is confirmed. Typed "fo!" fails the prefix
            // test, so the text is stored and the rename cancelled.
            if (newNameContent.startsWith(currentNameContent)) {
              // Only the characters beyond the current name are kept. If the session has no finish
              // text entity, nothing is recorded.
              entity(RenameFinishText.sessionAttr, session)?.let { finishText ->
                set(finishText, RenameFinishText.contentAttr, newNameContent.drop(currentNameContent.length))
              }

              // In this branch the new text is never written to the input, so the stored value
              // keeps the previous name.
              foldEntity.input.value.let { inputState ->
                if (inputState.editor.writable) {
                  // make the input read-only before confirming the rename
                  set(foldEntity.input, RenameInputTextEntity.valueAttr, inputState.copy(editor = inputState.editor.copy(writable = false)))
                }
              }

              confirmRename(session)
            }
            else {
              set(foldEntity.input, RenameInputTextEntity.valueAttr, newName)
              cancelRename(session)
            }
          }
          else
            set(foldEntity.input, RenameInputTextEntity.valueAttr, newName)
        }
      }

      // The same modifier is applied to the wrapper and the field, so both size to the widest
      // intrinsic content.
      val modifier = Modifier.width(IntrinsicSize.Max)

      withModifier(modifier.testData(RenameTestInputFieldVisibleKey, Unit)) {
        val model = textInputModel(
          state = textInputState,
          onEnter = confirmRenameOnEnter(foldEntity, pluginScope),
          onEscape = cancelRenameOnEscape(foldEntity, pluginScope),
        )

        val colors = defaultTextInputColors()
        // The focused border and focus ring are drawn at 40% alpha. The code text style, 1dp
        // horizontal padding and small radius keep the field compact.
        TextInput(
          model = model,
          modifier = modifier,
          style = defaultTextInputStyle().copy(
            colors = colors.copy(
              focused = colors.focused.copy(
                border = colors.focused.border.copy(alpha = 0.4f),
              ),
              focusRing = colors.focusRing.copy(alpha = 0.4f),
            ),
            textStyle = TextInputTextStyle.Code,
            textPadding = PaddingValues(horizontal = 1.dp, vertical = 0.dp),
            cornerRadius = 2.dp,
          ),
        )
      }
    }
  }
}
