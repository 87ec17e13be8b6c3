/*
 * Supplies the content lambda for an animated visibility block. Inside a Noria boundary taken from
 * the composition-local context, it renders the problems list for the editor and passes along the
 * focus-request flag from the view parameters.
 */
package fleet.frontend.code.daemon.ui

import noria.LocalNoriaContext
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibilityScope

import fleet.common.document.EditorEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.ui.editor.ProblemsViewParams

import noria.NoriaContext
import noria.ui.core.boundary

/**
 * Implements the composable function type itself, so an instance can be handed over directly as
 * animated content with its inputs fixed at construction.
 */
class AnimatedProblemsListContent(
  private val problemsViewEntity: ProblemsViewEntity?,
  private val editor: EditorEntity,
  private val parameters: ProblemsViewParams,
) : @Composable (AnimatedVisibilityScope) -> Unit {

  @Composable override fun invoke(acs: AnimatedVisibilityScope) {
    (LocalNoriaContext.current).boundary {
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
