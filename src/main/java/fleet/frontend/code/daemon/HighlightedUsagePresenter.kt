/*
 * Presents the go-to-next or go-to-previous usage action: it offers a callback only while the last
 * editor exists and its document has markup under the cursor.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.frontend.lang.findCursorMarkup
import fleet.kernel.plugins.ContributionScope

import noria.model.PresenterScope
import noria.model.Requirement

class HighlightedUsagePresenter(
  private val contributionScope: ContributionScope,
  private val lastEditorEntity: Requirement<EditorEntity>,
  private val forward: Boolean,
) : (PresenterScope) -> Unit {
  override fun invoke(scope: PresenterScope) {
    val editorEntity: EditorEntity = scope.getValue(lastEditorEntity)
    // Without markup under the cursor, no callback is set, so the action has nothing to perform.
    if (editorEntity.exists() && scope.getValue(lastEditorEntity).document.findCursorMarkup() != null) {
      scope.callback(cursorMarkupCallback(contributionScope, editorEntity, forward))
    }
  }
}
