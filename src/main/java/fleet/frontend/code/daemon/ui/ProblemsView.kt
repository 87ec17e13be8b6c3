/*
 * Builds the problems popup for an editor: it gathers problems from the document's daemons and
 * frontend markup, filters them by the view entity's severity filters and draws them as one
 * stacked card list with a shortcuts bar below it. List cursor and scroll state live in the
 * ProblemsViewEntity through dbCell, and the cursor key is the id of the single expanded problem.
 * When the cursor moves, handleFixesState loads quick fixes for that problem and tags them with
 * its id, so the expanded card shows only fixes that belong to it. Applying or listing fixes
 * creates a ProblemsAltEnterEntity and publishes it through a MutableState. When the filtered list
 * becomes empty, the view marks its entity as closing.
 */
package fleet.frontend.code.daemon.ui

import andel.operation.CapturedOffset
import andel.text.TextLines
import andel.text.TextRange
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.log
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.foundation.text.LocalFontRasterizationSettings
import fleet.compose.foundation.text.LocalFontResources
import fleet.compose.theme.Edge
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.density
import fleet.compose.theme.surface
import fleet.compose.theme.theme
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.MenuItem
import fleet.compose.theme.components.Thickness
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buildThemedAnnotatedString
import fleet.compose.theme.components.composeStyle
import fleet.compose.theme.components.withMenu
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.ThemeKind
import fleet.compose.theme.text.NoriaParagraphStyle
import fleet.compose.theme.text.TextSpec
import fleet.compose.theme.text.editorTextSpec
import fleet.frontend.LocalPluginScope
import fleet.frontend.code.DocumentFrontendMarkupEntity
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.components.ProblemSeverity
import fleet.frontend.editor.components.ProblemsViewEntity
import fleet.frontend.editor.components.ProblemsViewReports
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.layout
import fleet.frontend.icons.IconKeys
import fleet.frontend.ui.db.dbCell
import fleet.frontend.ui.editor.ProblemsViewRendererEntity
import fleet.frontend.ui.editor.problemsViewWidth
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.enumSetOf
import fleet.util.logging.logger
import fleet.util.singleOrNullOrThrow
import fleet.util.unescapeHtml
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.collections.immutable.persistentHashSetOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.model.components.ListScrollCommand
import noria.readNonReactive
import noria.remember
import noria.scope
import noria.state
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListState
import noria.ui.components.list.list
import noria.ui.components.PopupExclusivityGroupId
import noria.ui.components.rememberPopupExclusivityGroupId
import noria.ui.core.TestDataKey
import noria.ui.events.HandlerScope
import noria.ui.events.onClick
import noria.ui.withModifier

/**
 * Created lazily on first use; it is used here only for the debug message in applyPrimaryFix.
 */
private val logger by lazy { logger<ProblemsViewEntity>() }

/**
 * Base height of a collapsed row; listCell adds 2dp for the first row and for the last row, and
 * 4dp when a row is both.
 */
internal val listCellHeight = 36.dp

internal val problemsViewShape = RoundedCornerShape(8.dp)

internal val fadeHeight = 12.dp

internal val shortcutsBarHeight = 26.dp

/**
 * A cursor key of -1 means no row is selected, and handleFixesState skips that value; this state
 * is returned whenever the entity no longer exists.
 */
private val emptyListState = ListState(-1L, persistentHashSetOf())

val ANALYSIS_STATUS_TEST_KEY: TestDataKey<EditorAnalysisTestData> = TestDataKey("editor.analysis.status")

/**
 * Matches any run from '<' to the next '>' so that stripHtml can drop tags without parsing them.
 */
private val stripHtmlRegex by lazy { Regex("<[^>]*>") }

/**
 * Registers the renderer entity that carries the ProblemsViewRendererImpl instance.
 */
fun ContributionScope.problemsViewEntrypoint() {
  new(ProblemsViewRendererEntity) {
    it.set(ProblemsViewRendererEntity.rendererAttr, ProblemsViewRendererImpl())
  }
}

/**
 * The existence check makes repeated calls harmless, so the closed event is logged only when a
 * live entity is actually deleted.
 */
internal fun ChangeScope.deleteProblemsView(entity: ProblemsViewEntity) {
  if (entity.exists()) {
    delete(entity)
    log(ProblemsViewReports.closedEvent)
  }
}

/**
 * Two-way cell over the entity: reads build a ListState from the stored cursor key and scroll
 * command, and writes store both back. The selection set is always empty and is not stored. After
 * the entity is deleted, reads return emptyListState and writes are dropped.
 */
@Composable
internal fun NoriaContext.listState(entity: ProblemsViewEntity): StateCell<ListState> =
  dbCell({
    if (entity.exists())
      ListState(entity.cursorKey, persistentHashSetOf(), entity.scrollCommand)
    else
      emptyListState
  }, {
    if (entity.exists()) {
      set(entity, ProblemsViewEntity.cursorKeyAttr, it.cursorKey as Long?)
      set(entity, ProblemsViewEntity.scrollCommandAttr, it.scrollCommand as ListScrollCommand?)
    }
  })

@Composable
internal fun NoriaContext.problemsListView(editor: EditorEntity, entity: ProblemsViewEntity, requestEditorFocus: () -> Unit) {
  // Nothing is drawn until the editor has a layout, because offsets cannot be placed without one.
  if (editor.layout == null)
    return
  val daemons = entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>()
  // A document may have at most one frontend markup component; singleOrNullOrThrow throws if there
  // are more.
  val frontendMarkup = entities(DocumentComponentEntity.documentAttr, editor.document)
    .filterIsInstance<DocumentFrontendMarkupEntity>()
    .singleOrNullOrThrow()
    ?.intervals
  // With no problem source at all the view returns without marking itself closing, unlike the
  // empty-list branch below.
  if (daemons.isEmpty() && frontendMarkup == null)
    return

  // Keeps the last filtered list before sorting; the memo reads it non-reactively so that its own
  // update does not retrigger the memo.
  val shownProblems = state<List<ProblemData>> {
    emptyList()
  }

  val all = memo {
    val problems = daemons.mapNotNull { it.problems }.problemData()
    // The destructuring order is weak warnings, warnings, errors, then AI warnings, taken from
    // problemData()'s result components.
    val (weakWarnings, warnings, errors, aiWarnings) = problems
    val frontendErrors = frontendMarkup?.problemData().orEmpty()

    // The cursor key doubles as the id of the expanded problem.
    val expandedProblemId = entity.cursorKey
    val expandedProblem = shownProblems.readNonReactive().firstOrNull { it.id == expandedProblemId }
    // Frontend markup problems join the error group, so the Error filter controls them as well.
    val filtered = filterBySeverity(weakWarnings, warnings, errors + frontendErrors, aiWarnings, entity.filters)
    // If the expanded problem reappears under a new id with the same offset and description, its
    // slot gets the old instance so its id still equals the cursor key and the card stays open.
    // For example, expanded id 7 and a new list holding id 12 at the same place: the id-12 entry
    // is replaced by id 7.
    val all: List<ProblemData> = expandedProblem
      ?.let { unique ->
        filtered
          .also {
            findSameUniqueProblem(filtered, unique)
              ?.takeIf { it.id != expandedProblemId }
              ?.let { existing ->
                it[it.indexOf(existing)] = unique
              }
          }
      }
      ?: filtered

    // Stored unsorted, in the group order that filterBySeverity produces.
    shownProblems.update { all }
    // sortedBy is stable, so problems at the same offset keep their order: errors, warnings, weak
    // warnings, then AI warnings.
    if (ProblemsViewSettingsEntity.single().sortBySettings.byLineNumber) {
      all.sortedBy { data -> data.offset }
    }
    else {
      all
    }
  }

  if (all.isNotEmpty()) {
    val pluginScope = getCurrent(LocalPluginScope)
    val lineNumberFont = editorTextSpec()
    val backgroundColor = theme[ThemeKeys.popupBackground]
    // Rough count of characters that fit, at 8 width units per character; a width of 400 gives 50.
    val numberOfCharsInWidth = memo { (problemsViewWidth.value / 8).toInt() }
    withModifier(Modifier.width(problemsViewWidth)) {
      Box(contentAlignment = Alignment.TopEnd) {
        Column {
          Box { MouseBlockerContent(entity, all, editor, pluginScope, lineNumberFont, backgroundColor, numberOfCharsInWidth, requestEditorFocus)(this) }
          ShortcutsBar()
        }
      }
    }
  }
  else {
    // Runs once while this branch stays composed; the entity may already be gone by the time the
    // transaction runs, hence the check.
    LaunchedEffect(Unit) {
      change {
        if (entity.exists())
          set(entity, ProblemsViewEntity.closingAttr, true)
      }
    }
  }
}

/**
 * Returns null when no entry matches, and also when more than one matches, so an ambiguous match
 * leaves the list unchanged.
 */
private fun findSameUniqueProblem(filtered: List<ProblemData>, expandedProblem: ProblemData): ProblemData? =
  filtered.singleOrNull { it.offset == expandedProblem.offset && it.description == expandedProblem.description }

@Composable
internal fun ColumnScope.ShortcutsBar() {
  // shortcuts list
  Row(
    Modifier
      .padding(end = 14.dp)
      .clip(RoundedCornerShape(0.dp, 0.dp, 4.dp, 4.dp))
      .height(shortcutsBarHeight)
      .background(theme[ThemeKeys.islandBackground]),
    horizontalArrangement = Arrangement.End, content = ShortcutsBarRowContent)
}

/**
 * Returns a click handler that first gives focus back to the editor and then, in an async
 * transaction, runs the click action only if the entity still exists.
 */
internal fun handleOnClick(
  problem: ProblemData,
  pluginScope: PluginScope,
  editor: EditorEntity,
  numberOfCharsInWidth: Int,
  entity: ProblemsViewEntity,
  requestEditorFocus: () -> Unit,
): HandlerScope.(PointerInputChange) -> Unit = {
  requestEditorFocus()
  pluginScope.changeAsync {
    if (entity.exists())
      ProblemsViewHandleOnClick(entity, problem, editor, numberOfCharsInWidth)(this)
  }
}

/**
 * Collects navigation directions sent to the entity's channel; the effect restarts when the entity
 * or the list changes, so the collector never works on a stale list or model.
 */
@Composable
internal fun NoriaContext.handleCursorMove(
  entity: ProblemsViewEntity,
  model: ListModel<Int>,
  all: List<ProblemData>,
  pluginScope: PluginScope,
  editor: EditorEntity,
  numberOfCharsInWidth: Int) {
  LaunchedEffect(entity, all) {
    entity.directionChannel.receiveAsFlow().collect(CursorMoveCollector(entity, model, all, pluginScope, editor, numberOfCharsInWidth))
  }
}

/**
 * Loads quick fixes for the row under the cursor and publishes them paired with that problem's id,
 * so readers can tell whether the fixes belong to the problem they show.
 */
@Composable
internal fun NoriaContext.handleFixesState(cursorKey: Any?, fixesState: StateCell<Pair<Long, List<DaemonFix>?>>, listModel: ListModel<Int>, all: List<ProblemData>, editor: EditorEntity, listState: StateCell<ListState>) {
  LaunchedBackgroundEffect(cursorKey) {
    // No cursor, so there is nothing to load.
    if (cursorKey == -1L)
      return@LaunchedBackgroundEffect

    // Clears earlier fixes first so that a previous problem's fixes are not shown while new ones
    // load.
    fixesState.update { -1L to emptyList() }
    // The cursor key may point to a row that is no longer in the list model.
    val index = listModel.index.readNonReactive()[cursorKey] ?: return@LaunchedBackgroundEffect
    // The cursor has already moved on, so this run is stale.
    if (listState.readNonReactive().cursorKey != cursorKey) return@LaunchedBackgroundEffect
    val problem = all[index]
    val fixesFromBackend = collectFixes(editor, true,
                                        TextRange(problem.offset, problem.offset), null,
                                        quickFixTypes = enumSetOf(DaemonApi.QuickFixType.ErrorFix, DaemonApi.QuickFixType.InspectionFix)).first

    // Checked again after the suspending fetch, because the cursor may have moved while fixes were
    // being collected.
    fixesState.update {
      if (listState.readNonReactive().cursorKey == cursorKey) problem.id to fixesFromBackend else it
    }
  }
}

/**
 * Builds one list row keyed by problem id; the content type groups rows by position (1 for a lone
 * row, 2 for the first or last row, 3 for a middle row), matching listCell's shape cases, so rows
 * are reused only with a like shape. With 3 rows, index 1 gets 3 and index 2 gets 2.
 */
internal fun listItem(
  idx: Int,
  count: Int,
  state: StateCell<ListState>,
  problem: ProblemData,
  pluginScope: PluginScope,
  editor: EditorEntity,
  textLines: TextLines,
  lineNumberFont: TextSpec,
  fillColor: Color,
  fixesState: StateCell<Pair<Long, List<DaemonFix>?>>,
  numberOfCharsInWidth: Int,
  entity: ProblemsViewEntity,
  applyingPrimaryFixShortcut: MutableState<Boolean>,
  requestEditorFocus: () -> Unit,
): ListItem<Int> {
  val offset = problem.offset
  val intervalId = problem.id
  val cursorKey = state.read().cursorKey
  val expanded = cursorKey is Long && intervalId == cursorKey
  // Zero-based line; LineNumbers adds 1 when displaying it.
  val lineNumber = textLines.atCharOffset(offset).lineNumber
  // an expanded item always gets a fresh content type
  val contentType: Any =
    if (expanded) Any()
    else if (idx == 0 && count == 1) 1
    else if (idx != 0 && idx != count - 1) 3
    else 2
  return ListItem(intervalId, idx, contentType, false,
                  { context, opts -> ListItemContent(problem, pluginScope, editor, numberOfCharsInWidth, entity, requestEditorFocus, expanded, lineNumber, lineNumberFont,
                                  fixesState, applyingPrimaryFixShortcut, idx, count, fillColor)(context, opts) })
}

/**
 * Returns the character index where the first wrapped line ends at the given width, or 0 for empty
 * text or a non-positive width. fixTooltip compares the result with the text length to find out
 * whether the text wraps. A layout with no lines raises an Error.
 */
@Composable
internal fun NoriaContext.firstLineEndIndex(text: String, width: Int, textStyleKey: ThemeKey<TextSpec> = TextStyleKeys.defaultMultiline): Int =
  if (width <= 0 || text.isEmpty())
    0
  else {
    val annotated = buildThemedAnnotatedString {
      text(text, textStyleKey)
    }
    val textMeasurer = rememberTextMeasurer()
    val layout = textMeasurer.measure(annotated, constraints = Constraints(maxWidth = width))
    if (layout.lineCount == 0)
      throw Error("No line metrics for paragraph: width: $width text: [$text]")
    else
      layout.getLineEnd(0)
  }

@Composable
internal fun NoriaContext.listCellExpanded(
  problem: ProblemData,
  lineNumber: Long,
  lineNumberFont: TextSpec,
  editorEntity: EditorEntity,
  fixesState: StateCell<Pair<Long, List<DaemonFix>?>>,
  entity: ProblemsViewEntity,
  applyingPrimaryFixShortcut: MutableState<Boolean>,
) {
  // The fixes may belong to another problem; ProblemFixesContent receives the owning id to check
  // this.
  val (fixesProblemId, allFixes) = fixesState.read()

  val severity = problem.severity
  // Measured width of the ":N" label, passed on so that the row can reserve space for it.
  val lineNumbersLength = LineNumbersLength(lineNumber, lineNumberFont)
  val textColor = cardTextPrimaryColor()
  // Keys this subtree by problem id, so remembered state does not carry over between problems.
  scope(problem.id) {
    with(density) {
      val backgroundColor = expandedBackgroundColor(severity)
      val borderColor = expandedBorderColor(severity)
      val modifier = Modifier
        .surface(backgroundColor, Thickness.regular, borderColor, RoundedCornerShape(6.dp))
        .padding(top = 10.dp, bottom = 14.dp)

      Column(modifier) {
        Row(Modifier.padding(horizontal = 12.dp), content = { ProblemCellRowContent(severity, this@with, lineNumbersLength, problem, textColor, lineNumber, lineNumberFont)(this) })

        // quickfix button row
        withModifier(
          Modifier
            .padding(start = 36.dp, top = 8.dp, end = 12.dp)
            .widthIn(max = 308.dp)
            .height(20.dp)) {
          ProblemFixesContent(fixesProblemId, problem, allFixes, textColor, editorEntity, entity, applyingPrimaryFixShortcut, severity)(this)
        }
      }
    }
  }
}

/**
 * The first fix is treated as the primary one, so this must only be called with a non-empty list,
 * since first() throws on an empty one. The context menu offers copying the fix's name with markup
 * removed.
 */
@Composable
internal fun NoriaContext.QuickFixesButton(allFixes: List<DaemonFix>, editorEntity: EditorEntity, problem: ProblemData, entity: ProblemsViewEntity, applyingPrimaryFixShortcut: MutableState<Boolean>, severity: ProblemSeverity) {
  val fix = allFixes.first()
  val fixName = stripHtml(fix.quickFix.name)
  val pluginScope = getCurrent(LocalPluginScope)
  val altEnterEntityState = remember { mutableStateOf<AltEnterEntity?>(null) }
  val moreFixesPopupExclusivityGroupId = rememberPopupExclusivityGroupId()
  withMenu({
             listOf(
               MenuItem.Action("Copy Quick Fix Name", callback = CopyQuickFixNameAction(pluginScope, fixName))
             )
           }) {
    BoxWithConstraints { QuickFixesButtonContent(entity, severity, altEnterEntityState, allFixes, fixName, PopupExclusivityGroupId(moreFixesPopupExclusivityGroupId), pluginScope, editorEntity, fix, problem, applyingPrimaryFixShortcut)(this) }
  }
}

/**
 * When the fix name wraps at maxWidth, the tooltip shows the whole name across several lines;
 * otherwise it shows FixTooltipRowContent.
 */
@Composable
internal fun Modifier.fixTooltip(fixName: String, maxWidth: Int): Modifier =
  then(tooltip {
    val firstLineEndIndex = firstLineEndIndex(fixName, maxWidth)
    if (firstLineEndIndex < fixName.length) {
      UiText(buildThemedAnnotatedString { text(fixName, TextStyleKeys.defaultMultiline) },
             style = TextStyleKeys.defaultMultiline, paragraphStyle = NoriaParagraphStyle.multiline)
    }
    else {
      Row(content = FixTooltipRowContent)
    }
  })

/**
 * Closes open popups, then creates an alt-enter entity holding only this fix, preselected, which
 * sets fixConfirmed to true. In a saga tied to the editor it fetches the intention result and
 * applies the fix once with its current settings. If the user must choose, the confirmation is
 * cleared and the entity is published through altEnterEntityState for the UI.
 */
internal fun ChangeScope.applyPrimaryFix(pluginScope: PluginScope,
                                         editorEntity: EditorEntity,
                                         fix: DaemonFix,
                                         problemOffset: Long,
                                         altEnterEntityState: MutableState<AltEnterEntity?>) {
  closeAllPopups(editorEntity)
  logger.debug { "Creating altEnterEntity for primary fix " }
  val newAltEnter = newProblemsAltEnter(
    editorEntity, listOf(fix), problemOffset, true,
    fix)
  pluginScope.saga(editorEntity) {
    val intentionResult = fetchInsertionAndGetIntentionResult(newAltEnter, fix)

    if (!isUserChoiceRequired(newAltEnter, intentionResult)) {
      val settingDialogs = newAltEnter.currentFixSettings[fix]
      applyQuickFixOnce(pluginScope, newAltEnter, fix.withSettings(settingDialogs), intentionResult)
    }
    else {
      change {
        set(newAltEnter, AltEnterEntity.fixConfirmedAttr, false)
      }
      altEnterEntityState.value = newAltEnter
    }
  }
}

/**
 * Tags are stripped and entities unescaped only when the whole text is wrapped in html tags, so
 * "<html><b>Add</b> import</html>" becomes "Add import". Any other text is only trimmed.
 */
fun stripHtml(text: String): String {
  val strippedText =
    if (text.startsWith("<html>") && text.endsWith("</html>")) stripHtmlRegex.replace(text, "").unescapeHtml()
    else text
  return strippedText.trim()
}

/**
 * Draws one collapsed row as a slice of a shared card. The lone row gets all corners rounded, 40dp
 * height and all four border edges. The first row rounds and borders its top; the last row rounds
 * and borders its bottom. Middle rows are 36dp with side borders only, so stacked rows form one
 * outlined card.
 */
@Composable
internal fun NoriaContext.listCell(idx: Int, count: Int, data: ProblemData, isHovered: Boolean, fillColor: Color, lineNumber: Long, lineNumberFont: TextSpec) {
  val surfaceShape =
    when {
      idx == 0 && count == 1 -> RoundedCornerShape(6.dp, 6.dp, 6.dp, 6.dp)
      idx == 0 -> RoundedCornerShape(6.dp, 6.dp, 0.dp, 0.dp)
      idx == count - 1 -> RoundedCornerShape(0.dp, 0.dp, 6.dp, 6.dp)
      else -> RectangleShape
    }

  val height =
    when {
      idx == 0 && count == 1 -> listCellHeight + 2.dp * 2
      idx == 0 || idx == count - 1 -> listCellHeight + 2.dp
      else -> listCellHeight
    }

  val byRange =
    when {
      idx == 0 && count == 1 -> enumSetOf(Edge.Start, Edge.End, Edge.Top, Edge.Bottom)
      idx == 0 -> enumSetOf(Edge.Start, Edge.End, Edge.Top)
      idx == count - 1 -> enumSetOf(Edge.Start, Edge.End, Edge.Bottom)
      else -> enumSetOf(Edge.Start, Edge.End)
    }

  val modifier = Modifier
    .padding(horizontal = 8.dp)
    .height(height)
    .widthIn(min = problemsViewWidth)
    .surface(fillColor, Thickness.thin, theme[ThemeKeys.popupBorder], surfaceShape, byRange)

  Box(modifier) {
    // The hover highlight is inset 6dp at the card's outer ends and 4dp between rows.
    if (isHovered)
      Box(Modifier
            .padding(6.dp,
                     if (idx == 0) 6.dp else 4.dp,
                     6.dp,
                     if (idx == count - 1) 6.dp else 4.dp)
            .matchParentSize()
            .background(theme[ThemeKeys.listItemBackgroundHovered], RoundedCornerShape(4.dp))
            .align(Alignment.Center))

    // This padding fills the extra 2dp that the first and last rows get in height.
    Box(Modifier.padding(top = if (idx == 0) 2.dp else 0.dp, bottom = if (idx == count - 1) 2.dp else 0.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        icon(data.severity)
        UiText(data.description, cardTextPrimaryColor(), paragraphStyle = NoriaParagraphStyle.oneLine,
               modifier = Modifier.weight(1f))
        LineNumbers(lineNumber, lineNumberFont, cardTextSecondaryColor())
      }
    }
  }
}

/**
 * Drops fixes with duplicate names, keeping the first of each, and sorts the rest by descending
 * priority, with a missing priority counted as 0. It closes other popups and publishes a new
 * alt-enter entity; an empty fix list does nothing.
 */
internal suspend fun showProblemQuickFixes(modal: Boolean = true,
                                          editor: EditorEntity,
                                          forcedOffset: CapturedOffset?,
                                          altEnterEntityState: MutableState<AltEnterEntity?>,
                                          problem: ProblemData,
                                          allFixes: List<DaemonFix>,
                                          preselectedFixToApply: DaemonFix? = null) {
  val startOffset = problem.offset

  val fixes = allFixes.distinctBy { it.quickFix.name }.sortedByDescending { it.quickFix.priority ?: 0 }
  if (fixes.isNotEmpty()) {
    change {
      closeAllPopups(editor)
      val altEnterEntity = newProblemsAltEnter(editor, fixes, startOffset, modal, preselectedFixToApply)
      altEnterEntityState.value = altEnterEntity
    }
  }
}

/**
 * Targets an empty range at the problem's offset. A fix counts as confirmed only when one is
 * preselected, and each entity gets its own fresh Job for applying the result.
 */
private fun ChangeScope.newProblemsAltEnter(editor: EditorEntity,
                                            fixes: List<DaemonFix>,
                                            offset: Long,
                                            modal: Boolean,
                                            preselectedFixToApply: DaemonFix? = null): ProblemsAltEnterEntity {
  return new(ProblemsAltEnterEntity) {
    it.set(DocumentComponentEntity.documentAttr, editor.document)
    it.set(EditorComponentEntity.editorAttr, editor)
    it.set(AltEnterEntity.quickFixesAttr, fixes)
    it.set(AltEnterEntity.modalAttr, modal)
    it.set(AltEnterEntity.targetOffsetAttr, TextRange(offset, offset))
    it.set(AltEnterEntity.descriptionHeaderAttr, null)
    it.set(AltEnterEntity.fetchedInsertionsAttr, persistentHashMapOf())
    it.set(AltEnterEntity.currentFixSettingsAttr, persistentHashMapOf())
    it.set(AltEnterEntity.selectedIndexForDetailAttr, null)
    it.set(AltEnterEntity.settingDialogsIndicesAttr, null)
    it.set(AltEnterEntity.postlinePopupAttr, false)
    it.set(AltEnterEntity.modeAttr, AltEnterEntity.Mode.Production)
    it.set(AltEnterEntity.preselectedFixToApplyAttr, preselectedFixToApply)
    it.set(AltEnterEntity.fixConfirmedAttr, preselectedFixToApply != null)
    it.set(AltEnterEntity.resultApplyingJobAttr, Job())
  }
}

/**
 * Measures the same ":N" text that LineNumbers draws, on one line without wrapping, so both use
 * the same width for a given line.
 */
@Composable
internal fun NoriaContext.LineNumbersLength(lineNumber: Long, font: TextSpec): Int {
  val textMeasurer = rememberTextMeasurer()
  val compose = composeStyle(font = font,
                             theme = theme,
                             fontResources = getCurrent(LocalFontResources),
                             fontRasterizationSettings = getCurrent(LocalFontRasterizationSettings))
  val measure = textMeasurer.measure(":${(lineNumber + 1L)}", compose, softWrap = false, maxLines = 1)
  return measure.size.width
}

/**
 * Shows the zero-based line as one-based, with a leading colon.
 */
@Composable
internal fun NoriaContext.LineNumbers(lineNumber: Long, lineNumberFont: TextSpec, color: Color, modifier: Modifier = Modifier) {
  UiText(":${(lineNumber + 1L)}", color, font = lineNumberFont,
         paragraphStyle = NoriaParagraphStyle.oneLine, modifier = modifier)
}

@Composable
internal fun NoriaContext.cardTextPrimaryColor(): Color =
  theme[ThemeKeys.problemsWidgetCardTextPrimary]

@Composable
internal fun NoriaContext.cardTextSecondaryColor(): Color =
  theme[ThemeKeys.problemsWidgetCardTextSecondary]

@Composable
private fun NoriaContext.expandedBackgroundColor(severity: ProblemSeverity): Color =
  when (severity) {
    ProblemSeverity.Error -> theme[ThemeKeys.problemsWidgetCardExpandedErrorBackground]
    ProblemSeverity.Warning -> theme[ThemeKeys.problemsWidgetCardExpandedWarningBackground]
    ProblemSeverity.WeakWarning -> theme[ThemeKeys.problemsWidgetCardExpandedWeakWarningBackground]
    ProblemSeverity.AI -> theme[ThemeKeys.problemsWidgetCardExpandedAiWarningBackground]
  }

@Composable
private fun NoriaContext.expandedBorderColor(severity: ProblemSeverity): Color =
  when (severity) {
    ProblemSeverity.Error -> theme[ThemeKeys.problemsWidgetCardExpandedErrorBorder]
    ProblemSeverity.Warning -> theme[ThemeKeys.problemsWidgetCardExpandedWarningBorder]
    ProblemSeverity.WeakWarning -> theme[ThemeKeys.problemsWidgetCardExpandedWeakWarningBorder]
    ProblemSeverity.AI -> theme[ThemeKeys.problemsWidgetCardExpandedAiWarningBorder]
  }

/**
 * Outline icons for collapsed rows. Error and weak warning colors depend on whether the theme is
 * light, warnings use one fixed color, and AI problems keep the icon's own colors because the
 * mapping is null.
 */
@Composable
internal fun NoriaContext.icon(severity: ProblemSeverity) {
  val palette = when (severity) {
    ProblemSeverity.Error -> mapOf("icon" to if (theme[ThemeKeys.themeKind] == ThemeKind.Light) Color(0xFFEC5D6F) else Color(0xFFE1465E))
    ProblemSeverity.Warning -> mapOf("icon" to Color(0xFFB07203))
    ProblemSeverity.WeakWarning -> mapOf("icon" to if (theme[ThemeKeys.themeKind] == ThemeKind.Light) Color(0xFF646B71) else Color(0xFF7A7F86))
    ProblemSeverity.AI -> null
  }
  Icon(
    when (severity) {
      ProblemSeverity.Error -> IconKeys.ErrorOutline
      ProblemSeverity.AI -> IconKeys.Ai.Assistant
      else -> IconKeys.WarningOutline
    },
    colorMapping = palette)
}

/**
 * Filled icons for the expanded card; only weak warnings are recolored, and all other severities
 * keep the icon's own colors.
 */
@Composable
internal fun NoriaContext.iconExpanded(severity: ProblemSeverity) {
  Icon(
    when (severity) {
      ProblemSeverity.Error -> IconKeys.Error
      ProblemSeverity.AI -> IconKeys.Ai.Assistant
      else -> IconKeys.Warning
    },
    colorMapping = when (severity) {
      ProblemSeverity.WeakWarning -> mapOf("icon" to if (theme[ThemeKeys.themeKind] == ThemeKind.Light) Color(0xFF646B71) else Color(0xFF7A7F86))
      else -> null
    })
}

/**
 * An empty filter set shows every severity. Groups are always appended as errors, warnings, weak
 * warnings, then AI, whatever the argument order. The list is mutable because the caller may
 * replace the expanded problem in place.
 */
private fun filterBySeverity(
  weakWarnings: List<ProblemData>, warnings: List<ProblemData>, errors: List<ProblemData>, aiWarnings: List<ProblemData>, severities: Set<ProblemSeverity>): MutableList<ProblemData> {
  val result = mutableListOf<ProblemData>()
  if (severities.isEmpty() || ProblemSeverity.Error in severities) result.addAll(errors)
  if (severities.isEmpty() || ProblemSeverity.Warning in severities) result.addAll(warnings)
  if (severities.isEmpty() || ProblemSeverity.WeakWarning in severities) result.addAll(weakWarnings)
  if (severities.isEmpty() || ProblemSeverity.AI in severities) result.addAll(aiWarnings)
  return result
}
