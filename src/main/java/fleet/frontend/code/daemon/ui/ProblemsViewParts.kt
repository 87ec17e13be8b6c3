/*
 * The problems view's own parts that its files call under these names: the analysis status's test
 * data and running state, the list's rows, index and fixes state, the context menu, sorting, the
 * cards' click, the status marks, and showing and removing the view.
 */
package fleet.frontend.code.daemon.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import andel.text.TextLines
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.text.TextSpec
import fleet.frontend.LocalPluginScope
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.isProblemsViewOpen
import fleet.frontend.ui.editor.ProblemsViewParams
import fleet.kernel.plugins.PluginScope
import noria.ClosureContext
import noria.NoriaContext
import noria.StateCell
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListState
import noria.ui.withModifier

/** What the analysis status tells tests: whether it finished, and the errors, warnings and weak warnings with their offsets. */
data class EditorAnalysisTestData(
  val finished: Boolean,
  val errors: List<AnalysisEntry>,
  val warnings: List<AnalysisEntry>,
  val weakWarnings: List<AnalysisEntry>,
) {
  data class AnalysisEntry(val message: String, val offset: Long)
}

/** A row of the problems list: the [idx]th problem of [all]. */
internal fun ModelRow(
  all: List<ProblemData>,
  state: StateCell<ListState>,
  pluginScope: PluginScope,
  editor: EditorEntity,
  lines: TextLines,
  lineNumberFont: TextSpec,
  backgroundColor: Color,
  fixesStateCell: StateCell<Pair<Long, List<DaemonFix>?>>,
  numberOfCharsInWidth: Int,
  entity: ProblemsViewEntity,
  applyingPrimaryFixShortcut: androidx.compose.runtime.MutableState<Boolean>,
  requestEditorFocus: () -> Unit,
  closureContext: ClosureContext,
  idx: Int,
): ListItem<Int> =
  ProblemsListModel(all, state, pluginScope, editor, lines, lineNumberFont, backgroundColor, fixesStateCell, numberOfCharsInWidth, entity,
                    applyingPrimaryFixShortcut, requestEditorFocus)(closureContext, idx)

/** The index of each problem of [all] by its id. */
internal fun NoriaContext.index(all: List<ProblemData>): Map<Any, Int> = ProblemsIndexCell(all)(this)

/** No problem's fixes loaded yet. */
internal fun fixesState(): Pair<Long, List<DaemonFix>?> = ProblemsFixesStateInitializer()

/** The context menu of a problem's row. */
internal fun problemContextMenu(pluginScope: PluginScope, problem: ProblemData): (NoriaContext, noria.model.ActionContext) -> List<MenuItem> =
  CopyProblemDescriptionMenu(pluginScope, problem)

/** Sorts the problems by line number. */
internal fun ChangeScope.sortByLineNumber(settings: ProblemsViewSettingsEntity) {
  if (!settings.sortBySettings.byLineNumber) ToggleToSortByLineNumber(settings)(this)
}

/** Sorts the problems by severity. */
internal fun ChangeScope.sortBySeverity(settings: ProblemsViewSettingsEntity) {
  if (settings.sortBySettings.byLineNumber) ToggleToSortBySeverity(settings)(this)
}

/** A click on the collapsed cards: the editor gets the focus and the problems view opens. */
internal fun cardsClick(requestEditorFocus: () -> Unit, pluginScope: PluginScope, editor: EditorEntity) =
  FocusEditorAndOpenProblems(requestEditorFocus, pluginScope, editor)()

/** The mark of an analysis running. */
@Composable
internal fun NoriaContext.Spinner() = AnalyzingTooltipBox()

/** The mark of no problems found. */
@Composable
internal fun NoriaContext.Checkmark() = NoProblemsFoundIcon()

/** The problems list with [modifier]. */
@Composable
internal fun NoriaContext.applyPlugins(all: List<ProblemData>, modifier: Modifier, content: @Composable () -> Unit) =
  withModifier(modifier) { content() }

/** The expanded problem's description. */
internal fun ProblemCellColumnContent(
  firstLineEndIndex: Int,
  problem: ProblemData,
  firstLineWidth: Int,
  textColor: Color,
  lineNumber: Long,
  lineNumberFont: TextSpec,
  lineNumbersLength: Int,
) = ProblemsViewExpandedColumn(firstLineEndIndex, problem, firstLineWidth, textColor, lineNumber, lineNumberFont, lineNumbersLength)

/** The problems list of the view. */
@Composable
internal fun AnimatedVisibilityScope.ProblemsView(problemsViewEntity: ProblemsViewEntity?, editor: EditorEntity, visibilityParams: ProblemsViewParams) =
  AnimatedProblemsListContent(problemsViewEntity, editor, visibilityParams)(this)

/** Opens the problems view of [editor] where [show]. */
@Composable
internal fun NoriaContext.showProblems(editor: EditorEntity, show: Boolean) {
  val pluginScope = getCurrent(LocalPluginScope)
  if (show && !editor.isProblemsViewOpen()) {
    pluginScope.changeAsync { if (!editor.isProblemsViewOpen()) createProblemsViewEntity(editor) }
  }
}

/** Removes the problems view once it is hidden. */
internal fun PluginScope.removeProblemsView(problemsViewEntity: ProblemsViewEntity) {
  changeAsync { if (problemsViewEntity.exists()) deleteProblemsView(problemsViewEntity) }
}
