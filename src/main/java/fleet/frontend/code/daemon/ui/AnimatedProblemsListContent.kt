package fleet.frontend.code.daemon.ui

import androidx.compose.animation.AnimatedVisibilityScope

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.ui.editor.ProblemsViewParams

import noria.NoriaContext
import noria.ui.core.boundary

class AnimatedProblemsListContent(
  private val problemsViewEntity: ProblemsViewEntity?,
  private val editor: EditorEntity,
  private val parameters: ProblemsViewParams,
) : (AnimatedVisibilityScope) -> Unit {

  override fun invoke(acs: AnimatedVisibilityScope) {
    (acs as NoriaContext).boundary {
      // nothing is rendered when there is no problems view entity
      if (problemsViewEntity != null) {
        problemsListView(
          this@AnimatedProblemsListContent.editor,
          this@AnimatedProblemsListContent.problemsViewEntity,
          parameters.requestEditorFocus,
        )
      }
    }
  }
}
