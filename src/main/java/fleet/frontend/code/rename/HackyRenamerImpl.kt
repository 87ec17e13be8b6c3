/*
 * Decides, after text is inserted into an editor, whether to start a rename automatically. It
 * returns early when the auto-rename setting is off. It does nothing while focus is already inside
 * a rename input fold. Otherwise it reads the last user action from the editor's single memorizer.
 * Only after a navigation action, and only when the inserted text is empty or a valid identifier
 * for the document, does it call startRenameIfAvailable without selecting all.
 */
package fleet.frontend.code.rename

import andel.editor.EditorCommandType
import andel.editor.EditorFocusPlace

import com.jetbrains.rhizomedb.entities

import fleet.common.document.EditorEntity
import fleet.frontend.actions.HackyRenamer
import fleet.frontend.editor.EditorCommandListenerEntity
import fleet.frontend.editor.layout
import fleet.frontend.editor.LastActionTypeMemorizerEntity
import fleet.frontend.editor.components.EntityBasedInputFold
import fleet.frontend.lang.idChecker.idChecker
import fleet.frontend.settings.queryFrontendSettings

internal class HackyRenamerImpl() : HackyRenamer {
  override suspend fun scheduleRenameIfNeeded(editorEntity: EditorEntity, insertedValue: String) {
    if (!queryFrontendSettings(RenameSettingKeys.autoRenameOnTyping)) return
    val idChecker = editorEntity.document.idChecker
    // This is non-null only when focus is in an entity-backed fold whose entity is a rename input
    // fold, meaning a rename session is already showing its input.
    val foldEntity = (editorEntity.layout?.editorFocusPlace as? EditorFocusPlace.Fold)
      ?.let { (it.fold as? EntityBasedInputFold)?.entity as? RenameInputFoldEntity }
    if (foldEntity == null) {
      val memorizers = EditorCommandListenerEntity.editorAttr
        .entities(editorEntity)
        .filterIsInstance<LastActionTypeMemorizerEntity>()
      // Exactly one memorizer is expected per editor
      var memorizer: LastActionTypeMemorizerEntity? = null
      // The loop acts like single(): require throws on a second memorizer, and with none the
      // memorizer stays null so the !! below throws.
      var found = false
      for (element in memorizers) {
        require(!found) { "Collection contains more than one matching element: $memorizer, $element" }
        memorizer = element
        found = true
      }
      val lastUserAction = memorizer!!.lastAction
      if (lastUserAction != EditorCommandType.NAVIGATION) return
      // An empty string also passes, so a zero-length insertion right after navigation still
      // starts the rename.
      if (idChecker.isId(insertedValue) || insertedValue.isEmpty()) {
        startRenameIfAvailable(editorEntity, selectAll = false, autoStartedByType = true)
      }
    }
  }
}
