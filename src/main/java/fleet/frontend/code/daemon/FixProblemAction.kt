/*
 * Applies a primary fix in the action's editor by setting a flag attribute for other code to react
 * to. A documentation entity attached to the editor that has fixes takes precedence. Otherwise the
 * editor's problems view is used when its cursorKey is not -1. Each flag is set in an asynchronous
 * change.
 */
package fleet.frontend.code.daemon

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.takeIfExists

import fleet.common.document.EditorEntity
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.kernel.plugins.ContributionScope
import fleet.util.singleOrNullOrThrow

import noria.model.PerformScope
import noria.model.Requirement

class FixProblemAction(
  private val contributionScope: ContributionScope,
  private val editorEntity: Requirement<EditorEntity>) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope)  {
    val editorEntity = scope.getValue(editorEntity)
    val docEntity = entities(EditorComponentEntity.editorAttr, editorEntity)
      .filterIsInstance<BaseDocEntity>()
      .singleOrNullOrThrow()
      ?.takeIfExists()
    // A doc entity with zero fixes falls through to the problems view path.
    if (docEntity != null && docEntity.fixesCount > 0) {
      contributionScope.contributorScope.changeAsync(docFixesChange(docEntity))
    } else {
      val maybePrimaryFixProblemsView: ProblemsViewEntity? =
        entity(ProblemsViewEntity.editorAttr, editorEntity)
          ?.takeIf { it.exists() && it.cursorKey != -1L }
      if (maybePrimaryFixProblemsView != null) {
        contributionScope.contributorScope.changeAsync {
          // Existence is checked again inside the change because the entity may be removed before
          // the asynchronous change runs.
          maybePrimaryFixProblemsView.takeIf { it.exists() }?.let {
            maybePrimaryFixProblemsView[ProblemsViewEntity.applyPrimaryFixAttr] = true
          }
        }
      }
    }

  }
}

/** Asks the documentation popup [docEntity] to apply its primary fix. */
internal fun docFixesChange(docEntity: BaseDocEntity): ChangeScope.() -> Unit = {
  if (docEntity.exists()) set(docEntity, BaseDocEntity.ApplyPrimaryFixAttr, true)
}
