/*
 * Renders the code completion popup list for a completion session and turns a chosen item into
 * edits in the editor. CompletionList reads the sub-session's filtered items and scales the row
 * height by the editor font size. It builds a width and height proposal backed by shared global
 * state, clamps it with completionListSizing, and hosts the list inside a Resizable with the
 * insert, replace and documentation actions attached. Both actions go through insertItem or
 * replaceItem into completeItem. completeItem commits the ML selection, runs completeForEditor
 * (first-stage change, then post-processing) and logs the choice. Its finally block always closes
 * the session, whether the insert succeeds, returns early or throws.
 */
package fleet.frontend.code.completion.ui

import andel.operation.CapturedOffset
import andel.text.TextRange

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.noriaCollectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.constrain
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists

import fleet.common.document.EditorEntity
import fleet.common.document.editLog
import fleet.common.log
import fleet.common.smartMode.SmartModeState
import fleet.common.smartMode.canSmartModeBeTurnedOn
import fleet.common.smartMode.smartModeState
import fleet.compose.theme.Edge
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.layout.ProposedSize
import fleet.compose.theme.layout.Resizable
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.reportedActions
import fleet.frontend.code.completion.AdjustedCompletionItem
import fleet.frontend.code.completion.CompletionApiInserterFacade
import fleet.frontend.code.completion.CompletionReports
import fleet.frontend.code.completion.CompletionSessionEntity
import fleet.frontend.code.completion.CompletionSubSession
import fleet.frontend.code.completion.FilteredItems
import fleet.frontend.code.completion.replacementOffset
import fleet.frontend.code.completion.sorting.getExistingMLSortingContext
import fleet.frontend.code.completion.toMLView
import fleet.frontend.code.inlineCompletion.InlineCompletionEntity
import fleet.frontend.code.inlineCompletion.matchesRegularCompletion
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.multiCaret
import fleet.frontend.ui.db.globalState
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import fleet.util.EnumSet
import fleet.util.SortedSet

import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.launch

import noria.NoriaContext
import noria.StateCell
import noria.memo
import noria.model.Action
import noria.model.CommonTrigger
import noria.model.PopupPlace
import noria.model.buildAction
import noria.set
import noria.state
import noria.ui.components.editor.CharacterMetrics
import noria.ui.components.list.ListDataKeys
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListState
import noria.ui.components.list.defaultListCell
import noria.ui.components.list.defaultListCellHeight
import noria.ui.components.list.defaultListState
import noria.ui.core.boundary
import noria.ui.core.overrideContextActions

import kotlin.math.ceil

/**
 * Default lower bound for the list width in completionListSizing; the measured width is never
 * narrower unless parent constraints force it.
 */
internal val CompletionListMinWidth: Dp = 400.dp

internal val CompletionListShape = RoundedCornerShape(6.dp)

private val DefaultFooterHeight = 28.dp

val CompletionListVerticalContentInset = 6.dp

/**
 * Initial value for the filtered-items state before the sub-session emits anything, so the first
 * frame renders an empty list instead of failing.
 */
private val EmptyFilteredItems = FilteredItems(SortedSet<AdjustedCompletionItem>(), persistentHashMapOf())

/**
 * Sum of fixed horizontal offsets, 34.dp in total.
 */
val completionListIndent = 8.dp + 16.dp + 4.dp + 6.dp

@Composable
fun NoriaContext.CompletionList(
  completionState: CompletionSessionEntity,
) {
  // The `!!` throws if there is no sub-session, and require throws if it is not ready to show, so
  // callers must compose this only once showList is true.
  val subSession = completionState.subSession!!
  require(subSession.showList) { "Subsession must be initialized and be ready for rendering" }

  // Starts false for every newly composed list and is handed down to the list boundary.
  val hasEverSelected = state { false }
  val pluginScope = LocalPluginScope.current

  // Until the flow emits, EmptyFilteredItems supplies zero items, which makes the list compact
  // with an empty list state.
  val completionItems = subSession.filteredItems.noriaCollectAsState(this, EmptyFilteredItems).value.items
  val completionItemsSize = completionItems.size
  val smartModeState = smartModeState()

  // The footer's height only counts toward the intrinsic height when the smart mode hint can
  // actually be offered.
  val footerVisible = canSmartModeBeTurnedOn(smartModeState)
  val fontSizeRatio = fontSizeRatio(completionState.editor)
  val density = LocalDensity.current
  // Rounds the scaled row height up to whole pixels so rows don't land on fractional pixel
  // boundaries; for example, a scaled 20.3px becomes 21px before converting back to dp.
  val itemCellHeight = with(density) { ceil(with(density) {
    (defaultListCellHeight * fontSizeRatio).toPx()
  }).toDp() }
  val footerHeight = DefaultFooterHeight * fontSizeRatio
  // Content height with no cap, for example 3 rows of 22.dp and no footer give 66 + 12 = 78.dp;
  // completionListSizing uses this as the maximum height.
  val intrinsicHeight = itemCellHeight * completionItemsSize + (if (footerVisible) footerHeight else 0.dp) + CompletionListVerticalContentInset * 2

  // Under six items the list only sizes to its content: the height stays out of the stored
  // proposal, the minimum height drops to 0 and only the end edge can be dragged.
  val isCompact = completionItemsSize < 6
  val proposedSize = completionSizeState(isCompact = isCompact, itemCellHeight = itemCellHeight)
  val insertItemAction = insertItemAction(completionState = completionState, pluginScope = pluginScope)
  val replaceWithSelectedAction = replaceItemAction(completionState = completionState, pluginScope = pluginScope)
  val showDocumentationAction = showDocumentationAction(completionState = completionState, pluginScope = pluginScope)
  val listModifier = Modifier
    .overrideContextActions(insertItemAction, replaceWithSelectedAction, showDocumentationAction)
    .completionListSizing(isCompact = isCompact, intrinsicHeight = intrinsicHeight, itemCellHeight = itemCellHeight)
  // In the non-compact case the draggable vertical edge is the one away from the caret, the top
  // edge when the popup opens above it.
  Resizable(
    modifier = listModifier,
    size = proposedSize,
    visibleEdges = when {
      isCompact -> EnumSet.of(Edge.End)
      completionState.popupPlace == PopupPlace.Top -> EnumSet.of(Edge.End, Edge.Top)
      else -> EnumSet.of(Edge.End, Edge.Bottom)
    },
  ) {
    val isCompletionItemsEmpty = completionItemsSize == 0

    val listState = completionListState(
      completionState = completionState,
      subSession = subSession,
      completionItems = completionItems,
    )

    boundary(completionListBoundary(
      completionState = completionState,
      subSession = subSession,
      isCompletionListEmpty = isCompletionItemsEmpty,
      hasEverSelected = hasEverSelected,
      completionItems = completionItems,
      listState = listState,
      pluginScope = pluginScope,
      itemCellHeight = itemCellHeight,
      isCompact = isCompact,
      footerVisible = footerVisible,
      smartModeState = smartModeState,
      footerHeight = footerHeight,
    ))
  }
}

@Composable
private fun NoriaContext.fontSizeRatio(
  editor: EditorEntity,
): Float {
  // Ratio of the current to the default monospace font size, for example 15 / 12 = 1.25, which
  // scales both row and footer heights.
  val currentFontMetrics: CharacterMetrics = memo(currentMonospacedFontMetricsProvider)
  val defaultFontMetrics: CharacterMetrics = memo(defaultMonospacedFontMetricsProvider)
  return currentFontMetrics.fontSize / defaultFontMetrics.fontSize
}

/**
 * Default height shows five and a half rows plus one inset, for example 22.dp rows give 121 + 6 =
 * 127.dp.
 */
internal fun completionListDefaultHeight(itemCellHeight: Dp) = itemCellHeight * 5.5f + CompletionListVerticalContentInset

@Composable
internal fun NoriaContext.SmartModeFooter(
  smartMode: SmartModeState,
  height: Dp,
  modifier: Modifier = Modifier,
): Unit = boundary {
  SmartModeHint(
    smartMode,
    modifier
      .height(height)
      .background(theme[ThemeKeys.popupFooterBackground])
      .fillMaxWidth(),
  )
}

/**
 * @param width [StateCell] to use for the width of the completion list;
 * when it is null, a global state is used.
 */
@Composable
fun NoriaContext.completionSizeState(
  isCompact: Boolean,
  itemCellHeight: Dp,
  width: StateCell<Dp>? = null,
): StateCell<ProposedSize> {
  // A caller-supplied width cell wins; otherwise the width is shared through global state, so a
  // width the user drags to is kept for later popups.
  val widthStateWithDefault = width ?: globalState(
    "completion-list-width",
    proposedWidthInitial,
  )
  // The shared height is computed from the current row height only when the global state is first
  // created.
  val heightState = globalState("completion-list-height") {
    completionListDefaultHeight(itemCellHeight = itemCellHeight)
  }
  // Compact proposals carry a null height, and the setter writes back only the width, so resizing
  // a short list never overwrites the stored height.
  return if (isCompact) {
    state(
      getter = {
        ProposedSize(
          width = widthStateWithDefault.read(),
          height = null,
          depth = null,
        )
      },
      setter = { map ->
        val new = map(
          ProposedSize(
            width = widthStateWithDefault.read(),
            height = null,
            depth = null,
          ),
        )
        set(widthStateWithDefault, new.width)
      },
    )
  }
  else {
    // Non-compact proposals read and write both the shared width and the shared height.
    state(
      getter = {
        ProposedSize(
          width = widthStateWithDefault.read(),
          height = heightState.read(),
          depth = null,
        )
      },
      setter = { map ->
        val new = map(
          ProposedSize(
            width = widthStateWithDefault.read(),
            height = heightState.read(),
            depth = null,
          ),
        )
        set(widthStateWithDefault, new.width)
        set(heightState, new.height)
      },
    )
  }
}

@Composable
internal fun NoriaContext.CompletionListItem(
  opts: ListItemOpts,
  completionState: CompletionSessionEntity,
  item: AdjustedCompletionItem,
  focusItemIndex: Int,
  subSession: CompletionSubSession,
  itemCellHeight: Dp,
): Unit = boundary {
  // Keyed on Unit, this runs once while the item stays composed; the second effect restarts
  // whenever the item gains or loses the list cursor.
  LaunchedEffect(
    Unit,
    completionListItemLaunch(index = focusItemIndex, item = item, completionState = completionState, subSession = subSession),
  )
  LaunchedEffect(
    opts.isCursor(),
    completionListItemCursorLaunch(opts, completionState, item),
  )
  defaultListCell(
    opts = opts,
    fn = defaultListCellFunction,
    height = itemCellHeight,
    content = completionListItemCell(item, itemCellHeight),
  )
}

/**
 * Clamps the incoming constraints to the completion bounds. The height ranges from the default
 * height (0 when compact) up to the intrinsic height. A non-compact list has at least six rows
 * plus two insets, which is more than the 5.5-row minimum, so the minimum never exceeds the
 * maximum.
 */
fun Modifier.completionListSizing(
  isCompact: Boolean,
  intrinsicHeight: Dp,
  itemCellHeight: Dp,
  completionMinWidth: Dp = CompletionListMinWidth,
  completionMaxWidth: Dp = Dp.Infinity,
): Modifier = layout { measurable, constraints ->
  val c = constraints.constrain(Constraints(
    minWidth = completionMinWidth.roundToPx(),
    maxWidth = completionMaxWidth.roundToPx(),
    minHeight = when {
      isCompact -> 0
      else -> completionListDefaultHeight(itemCellHeight = itemCellHeight).roundToPx()
    },
    maxHeight = intrinsicHeight.roundToPx(),
  ))
  // The child is measured once with the clamped constraints and placed at the origin, so the
  // modifier reports exactly the child's size.
  val p = measurable.measure(constraints = c)
  layout(p.width, p.height) {
    p.place(0, 0)
  }
}

@Composable
private fun NoriaContext.completionListState(
  completionState: CompletionSessionEntity,
  subSession: CompletionSubSession,
  completionItems: SortedSet<AdjustedCompletionItem>,
): StateCell<ListState> {
  val pluginScope = LocalPluginScope.current
  // An empty list gets a default state with no preselection.
  return when {
    completionItems.isNotEmpty() -> {
      // get inline completion item
      val editor = completionState.editor
      // If several inline completion entities are attached to the editor, an arbitrary one of them
      // is used.
      val inlineCompletion = entities(EditorComponentEntity.EditorAttr, editor).filterIsInstance<InlineCompletionEntity>().toSet().firstOrNull()

      // first regular item that matches the inline completion, if any
      val inlineItem = completionItems.firstOrNull { item ->
        inlineCompletion?.let {
          // Items match only when an inline completion exists and this call returns true;
          // otherwise nothing is preselected and the selected id is null.
          it.matchesRegularCompletion(
            item,
            subSession,
            pluginScope,
          )
        } == true
      }

      // preselect the item matching the inline completion
      val selectedItemId = inlineItem?.item?.uid

      defaultListState(selectedItemId)
    }
    else -> defaultListState()
  }
}

@Composable
private fun NoriaContext.SmartModeHint(smartModeState: SmartModeState, modifier: Modifier = Modifier): Unit = boundary {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    modifier = modifier.padding(horizontal = 8.dp, vertical = 4.dp),
    content = smartModeHintContent(smartModeState),
  )
}

/**
 * The action applies only when the list supplies a target item, and it fires on the Confirm
 * trigger.
 */
fun insertItemAction(
  completionState: CompletionSessionEntity,
  pluginScope: PluginScope,
  onFirstStageDone: suspend () -> Unit = {},
): Action {
  return buildAction(CompletionActionIds.InsertSelected.id, "Insert Selected Item") {
    shortcut(CommonTrigger.Confirm)
    val targetItem = required(ListDataKeys.targetItem)
    dynamic(insertItemDynamic(targetItem, completionState, pluginScope, onFirstStageDone))
  }
}

/**
 * Confirm acts as replace when the session still exists, is initialized and its sub-session has
 * alwaysReplace set. Otherwise only the typed prefix is removed (identifierEnd is null) and '\n'
 * is passed as the completion character.
 */
internal suspend fun insertItem(
  completionState: CompletionSessionEntity,
  cursor: AdjustedCompletionItem,
  scope: PluginScope,
  onFirstStageDone: suspend () -> Unit = {},
) {
  if (exists(completionState) && completionState.isInitialized && completionState.assertiveSubSession().alwaysReplace) {
    replaceItem(completionState, cursor, scope, onFirstStageDone)
  }
  else {
    completeItem(
      completionState = completionState,
      identifierEnd = null,
      completionChar = '\n',
      adjustedCompletionItem = cursor,
      scope = scope,
      onFirstStageDone = onFirstStageDone,
    )
  }
}

private fun showDocumentationAction(completionState: CompletionSessionEntity, pluginScope: PluginScope): Action {
  return buildAction(CompletionActionIds.ShowDocumentation.id, "Show Documentation") {
    shortcut(CommonTrigger.ShowDocumentation)
    dynamic(showDocumentationDynamic(completionState = completionState))
  }
}

/**
 * Tab inserts the target item and also removes the rest of the identifier after the caret.
 */
fun replaceItemAction(completionState: CompletionSessionEntity, pluginScope: PluginScope): Action {
  return buildAction(CompletionActionIds.ReplaceWithSelected.id, "Replace with Selected Item") {
    shortcut(CommonTrigger.Tab)
    val targetItem = required(ListDataKeys.targetItem)
    dynamic(replaceItemDynamic(targetItem, completionState, pluginScope))
  }
}

/**
 * When the session no longer exists or is not initialized, nothing is inserted and the session is
 * not closed here.
 */
internal suspend fun replaceItem(
  completionState: CompletionSessionEntity,
  cursor: AdjustedCompletionItem,
  scope: PluginScope,
  onFirstStageDone: suspend () -> Unit = {},
) {
  if (exists(completionState) && completionState.isInitialized) {
    completeItem(
      completionState = completionState,
      identifierEnd = completionState.assertiveSubSession().replacementOffset(),
      completionChar = '\t',
      adjustedCompletionItem = cursor,
      scope = scope,
      onFirstStageDone = onFirstStageDone,
    )
  }
}

/**
 * Every exit path reaches the finally block, including the failed caret requirement and the early
 * return when there is no sub-session.
 */
private suspend fun completeItem(
  completionState: CompletionSessionEntity,
  identifierEnd: Long?,
  completionChar: Char,
  adjustedCompletionItem: AdjustedCompletionItem,
  scope: PluginScope,
  onFirstStageDone: suspend () -> Unit = {},
) {
  try {
    require(completionState.editor.multiCaret.carets.isNotEmpty())
    val subSession = completionState.subSession ?: return
    val mlSortingContext = completionState.getExistingMLSortingContext()
    val selectedItemMlView = adjustedCompletionItem.toMLView()

    // The ML commit runs in a separate coroutine, so it doesn't delay insertion, and it is skipped
    // when no sorting context exists.
    scope.launch { mlSortingContext?.commitSelectedItem(selectedItemMlView) }

    completeForEditor(
      identifierEnd = identifierEnd,
      completionChar = completionChar,
      adjustedCompletionItem = adjustedCompletionItem,
      editor = completionState.editor,
      scope = scope,
      subSession = subSession,
      onFirstStageDone = onFirstStageDone,
    )

    // Logged only if completeForEditor returns normally.
    log(CompletionReports.CompletionVariantSelectedEvent, adjustedCompletionItem.indexedItem.receiveIndex)
  }
  finally {
    // Closing in a change runs on success, early return or exception, so the popup never outlives
    // a selection attempt.
    change { completionState.close(this) }
  }
}

private suspend fun completeForEditor(
  identifierEnd: Long?,
  completionChar: Char,
  adjustedCompletionItem: AdjustedCompletionItem,
  editor: EditorEntity,
  scope: PluginScope,
  subSession: CompletionSubSession,
  onFirstStageDone: suspend () -> Unit,
) {
  // The wrapper is built with the completion character, so later stages see whether Enter or Tab
  // triggered the insert.
  val completionItemWrapper = adjustedCompletionItem.item.wrapper(editor, scope, completionChar)

  // The first stage is one change, and onFirstStageDone runs only after it; a null result from
  // withEntities ends the insert with no post-processing.
  val markers = withEntities(subSession) {
    val markers = change(CompletionMarkersChange(subSession, editor, identifierEnd, adjustedCompletionItem, completionItemWrapper))
    onFirstStageDone()
    markers
  } ?: return

  withEntities(editor) {
    // Post-processing receives the markers captured right after the first stage.
    completionItemWrapper.postProcess(editor, markers, completionChar)
  }
}

internal fun ChangeScope.applyFirstStage(
  editor: EditorEntity,
  identifierEnd: Long?,
  adjustedCompletionItem: AdjustedCompletionItem,
  completionItemWrapper: CompletionItemWrapper,
  completionApiInserterFacade: CompletionApiInserterFacade,
): CompletionInsertionMarkers {
  // Only the primary caret determines how many characters are deleted.
  val primaryCaretOffset = editor.multiCaret.primaryCaret.position.offset
  // For example, prefixLength 3, caret at 100 and identifierEnd 105 delete 3 + 5 = 8 characters,
  // covering the typed prefix and the identifier tail; without identifierEnd only the 3 prefix
  // characters go.
  val charsToDelete = if (null != identifierEnd) {
    adjustedCompletionItem.prefixLength + identifierEnd - primaryCaretOffset
  }
  else {
    adjustedCompletionItem.prefixLength.toLong()
  }
  // The Long count is narrowed with toInt before it is passed on.
  completionItemWrapper.applyImmediateChanges(
    changeScope = this,
    editor = editor,
    charsToDelete = charsToDelete.toInt(),
    prefixLength = adjustedCompletionItem.prefixLength,
  )
  completionItemWrapper.applyExtraEdits(changeScope = this, editor = editor)
  // Records each caret's offset together with the document's edit log, keyed by caret id, after
  // the immediate and extra edits.
  val caretsSnapshot = editor.multiCaret.carets.associate { caret ->
    caret.caretId to CapturedOffset(caret.offset, editor.document.editLog)
  }
  // A caret-relative range ending at the caret and spanning the inserted text, for example (-5, 0)
  // for "foo()".
  val revertTextChange = TextRange(-completionItemWrapper.textToInsert.length, 0)
  return CompletionInsertionMarkers(
    completionRangeRelativeToCaret = revertTextChange,
    capturedCarets = caretsSnapshot,
    completionFacade = completionApiInserterFacade,
  )
}

/**
 * Registers the completion action ids report with reportedActions.
 */
fun ContributionScope.registerCompletionActionIds() {
  reportedActions(CompletionActionIdsReport)
}
