/*
 * The parts of the daemon's actions: going to the next or previous problem, and to the next or
 * previous highlighted usage of the identifier under the caret; which popups hovering keeps.
 */
package fleet.frontend.code.daemon

import andel.editor.Caret
import andel.intervals.Interval
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.components.EditorTooltip
import fleet.frontend.editor.navigate
import fleet.kernel.plugins.ContributionScope
import kotlinx.coroutines.launch
import noria.model.ActionBuilder
import noria.model.PerformScope
import noria.model.PresenterScope
import noria.model.Requirement
import noria.model.components.editor.MarkupData
import noria.ui.components.list.Direction

/** A usage that starts after the caret (its selection). */
internal fun forwardUsageFilter(caret: Caret): (Interval<Long, MarkupData>) -> Boolean = { it.from > caret.position.selectionEnd }

/** A usage that ends before the caret (its selection). */
internal fun backwardUsageFilter(caret: Caret): (Interval<Long, MarkupData>) -> Boolean = { it.to < caret.position.selectionStart }

/** Puts the caret at the start of the usage at [offset]. */
internal fun ChangeScope.highlightedUsageChange(editor: EditorEntity, offset: Long) {
  editor.navigate(this, offset, offset)
}

internal fun nextUsageDynamic(lastEditorEntity: Requirement<EditorEntity>, contributionScope: ContributionScope): (PresenterScope) -> Unit =
  HighlightedUsagePresenter(contributionScope, lastEditorEntity, forward = true)

internal fun prevUsageDynamic(lastEditorEntity: Requirement<EditorEntity>, contributionScope: ContributionScope): (PresenterScope) -> Unit =
  HighlightedUsagePresenter(contributionScope, lastEditorEntity, forward = false)

/** Moves the caret of [editor] to the next (or previous) highlighted usage, in the plugin's scope. */
internal fun cursorMarkupCallback(contributionScope: ContributionScope, editor: EditorEntity, forward: Boolean): PerformScope.() -> Unit = {
  contributionScope.contributorScope.launch { selectNextHighlightedUsage(editor, forward) }
}

private fun problemBlock(direction: Direction): ActionBuilder.() -> Unit = {
  val editor = required(FleetDataKeys.editorEntity)
  callback {
    coroutineScope.launch { selectNextError(editor.value, direction) }
  }
}

internal val nextProblemBlock: ActionBuilder.() -> Unit = problemBlock(Direction.Forward)

internal val previousProblemBlock: ActionBuilder.() -> Unit = problemBlock(Direction.Backward)

/** Hovering keeps the popups that are no tooltips. */
internal val documentationPopupFilter: (EditorPopupEntity) -> Boolean = { it !is EditorTooltip }

@ExperimentalGutterWidgetApi
interface CustomGutterWidgetProvider

/** Marks the API of custom gutter widgets, which may still change. */
@RequiresOptIn
annotation class ExperimentalGutterWidgetApi
