/*
 * The quick-fix glue between the popups and the daemons' services: the fixes a service offers over a
 * range, what a fix does with the settings of its dialogs (fetched into the popup's state), whether
 * the user must still choose settings, applying a fix's result once, and closing the popup. Then the
 * popup itself: its renderer, its actions (toggle the preview, apply the fix under the cursor), the
 * list of fixes with the footer, the settings page of a fix with its dialogs, and the preview.
 */
package fleet.frontend.code.daemon.ui

import andel.intervals.Interval
import andel.text.TextRange
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import fleet.common.document.EditorEntity
import fleet.frontend.code.daemon.DaemonMarkupData
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.EnumSet
import fleet.util.UID
import noria.model.components.editor.MarkupData
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import com.jetbrains.rhizomedb.entity
import fleet.common.document.DocumentEntity
import fleet.compose.foundation.LaunchedBackgroundEffect
import noria.ui.core.OffshoreContext
import fleet.compose.theme.components.HorizontalSeparator
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.progressIndicators.CompoundProgressIndicator
import fleet.compose.theme.components.progressIndicators.NoriaCompoundProgressIndicator
import fleet.compose.theme.components.progressIndicators.ProgressIndicatorBox
import fleet.compose.theme.keys.ThemeKey
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.LocalPluginScope
import fleet.frontend.actions.reportedActions
import fleet.frontend.editor.components.editorPopupRenderer
import fleet.frontend.ui.db.dbCell
import fleet.frontend.ui.db.durableState
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.saga
import fleet.frontend.code.CodePlugin
import noria.model.PerformScope
import noria.model.Requirement
import noria.ui.components.list.ListItem
import fleet.api.FileAddress
import fleet.diff.common.InlineDiff
import fleet.kernel.withEntities
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import noria.LocalNoriaContext
import noria.NoriaContext
import noria.ui.NoriaColumnScope
import noria.ui.NoriaRowScope
import noria.StateCell
import noria.model.ActionBuilder
import noria.model.ActionId
import noria.model.CommonTrigger
import noria.remember
import noria.state
import noria.ui.components.list.ListActionHandler
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListState
import noria.ui.components.list.defaultListCell
import noria.ui.core.TestDataKey
import noria.ui.core.TestDataKeys

/** The fixes of [quickFixTypes] that [service] offers over [offset] of the editor's document; null while it is not ready. */
suspend fun collectQuickFixes(
  editor: EditorEntity,
  point: DpOffset?,
  service: DaemonApi,
  offset: TextRange,
  quickFixTypes: EnumSet<DaemonApi.QuickFixType>,
): List<DaemonApi.QuickFix>? =
  service.quickFixes(editor.document.uid, offset, quickFixTypes)

/**
 * What [daemonFix] does over the popup's range with the settings of [dialogs] (none: its defaults).
 * Without [performSideEffects] it is a preview: side effects that only applying makes are left out.
 */
suspend fun fetchApplyQuickFix(
  daemonFix: DaemonFix,
  performSideEffects: Boolean,
  dialogs: List<DaemonApi.DialogInfo>,
  state: AltEnterEntity,
): DaemonApi.QuickFixResponse =
  daemonFix.service.applyQuickFix(state.editor.document.uid, state.targetOffset, daemonFix.quickFix, dialogs, preview = !performSideEffects)

/** Fetches what [fix] does with its current settings into [altEnter]'s state; the latest result that came, or null. */
suspend fun fetchInsertionAndGetIntentionResult(altEnter: AltEnterEntity, fix: DaemonFix): DaemonApi.QuickFixResponse? {
  val settings = altEnter.currentFixSettings[fix]
  fetchInsertionForQuickFix(fix, settings, altEnter)
  return altEnter.fetchedInsertions[fix.withSettings(settings)]?.lastSuccessfulResult
}

/**
 * Whether the user must act before the fix applies: its result did not come, or it asks for settings
 * that were not given yet (for the fix whose settings page shows, else the preselected or first fix).
 */
fun isUserChoiceRequired(altEnter: AltEnterEntity, intentionResult: DaemonApi.QuickFixResponse?): Boolean =
  intentionResult == null || intentionResult.dialogs.isNotEmpty() && altEnter.mode == AltEnterEntity.Mode.Production && altEnter.appliedFix == null &&
  altEnter.currentFixSettings[altEnter.selectedIndexForDetail?.let { altEnter.quickFixes.getOrNull(it) } ?: altEnter.preselectedFixToApply ?: altEnter.quickFixes.first()] == null

/**
 * Applies [fix]'s [intentionResult] in the popup's editor, in one undo step, and closes the popup;
 * a popup applies one result only. A result that left out side effects is fetched again to apply.
 */
suspend fun applyQuickFixOnce(
  pluginScope: PluginScope,
  altEnter: AltEnterEntity,
  fix: DaemonFixWithSettings,
  intentionResult: DaemonApi.QuickFixResponse?,
) {
  if (intentionResult == null || !altEnter.resultApplyingJob.complete()) return
  change { if (altEnter.exists()) set(altEnter, AltEnterEntity.appliedFixAttr, fix) }
  val result = if (intentionResult.hasPendingSideEffects) fetchApplyQuickFix(fix.fix, true, fix.settings.orEmpty(), altEnter) else intentionResult
  val name = fix.fix.quickFix.name
  runQuickFixActions(result.actions, altEnter.editor, pluginScope, name, AltEnterUndoGroupKey(UID.random(), name))
  closeInChange(altEnter)
}

/** Closes the popup of [altEnter]'s state, if it is still open. */
suspend fun closeInChange(altEnter: AltEnterEntity) {
  change { if (altEnter.exists()) altEnter.close(this) }
}

/** The markup that the popup's header describes: the daemons' own. */
internal val highlightFilter: (Interval<Long, MarkupData>) -> Boolean = { it.data is DaemonMarkupData }

/** Asks the documentation popup [doc] to open the list of all its fixes. */
internal fun ChangeScope.altEnterChange(doc: BaseDocEntity) {
  set(doc, BaseDocEntity.ApplyAltEnterAttr, true)
}

/**
 * Applies [fix] of [altEnter] (its preselected fix) at once where it needs no choice of the user;
 * else the state goes to the fix's first settings page ([preparePage] of the result: the primary
 * fix's, which closes the editor's popups; the popup's list hands its own, which keeps the popup).
 */
internal suspend fun applyFixOrPrepareFirstPage(
  altEnter: AltEnterEntity,
  fix: DaemonFix,
  pluginScope: PluginScope,
  point: DpOffset?,
  preparePage: (DaemonApi.QuickFixResponse?) -> (ChangeScope) -> Unit = { ApplyPrimaryFixChange(altEnter.editor, altEnter, fix, it) },
) {
  val intentionResult = fetchInsertionAndGetIntentionResult(altEnter, fix)
  if (!isUserChoiceRequired(altEnter, intentionResult)) {
    applyQuickFixOnce(pluginScope, altEnter, fix.withSettings(altEnter.currentFixSettings[fix]), intentionResult)
  }
  else change {
    if (altEnter.exists()) preparePage(intentionResult)(this)
  }
}

/** Draws the quick-fix popups of the editors. */
fun ContributionScope.altEnterPopupView() {
  editorPopupRenderer(AltEnterPopupEntity) { popupEntity ->
    AltEnterPopupViewContent(popupEntity).invoke(this)
  }
}

fun ContributionScope.registerAltEnterActionIds() {
  reportedActions { AltEnterActionIds.entries }
}

enum class AltEnterActionIds(id: String) {
  TogglePreview("alt-enter/toggle-preview"),
  ApplyQuickFix("alt-enter/apply-quick-fix"),
  ;

  val id = ActionId(id)
}

internal val altEnterTestKeys = TestDataKeys("alt-enter")
internal val altEnterTestPopupEntity: TestDataKey<AltEnterEntity> = altEnterTestKeys.key("popup-entity")
internal val altEnterTestResultReadyKey: TestDataKey<Unit> = altEnterTestKeys.key("result-ready")
internal val altEnterTestPreviewShownKey: TestDataKey<Boolean> = altEnterTestKeys.key("preview-shown")

internal val popupMinWidth: Dp = 200.dp
internal val popupMaxWidth: Dp = 600.dp
internal val previewPopupMaxWidth: Dp = 700.dp
/** The most lines that the editor of a changed file shows in the preview. */
internal const val previewMaxEditorLineCount: Int = 12
/** The room kept at the end of a fix's row, beside its settings icon. */
internal val popupPreferredGapSize: Dp = 24.dp
internal val fixItemTooltipMaxWidth: Dp = 400.dp
internal val altEnterDialogPadding: Dp = 12.dp

/**
 * The popup of [daemonFixFetcher]'s fixes: the list with its footer, the preview of the fix under
 * the cursor beside it (below it; on its left in the [experiment] of the problems view).
 */
@Composable
fun NoriaContext.altEnterPopup(
  daemonFixFetcher: AltEnterEntity,
  experiment: Boolean = false,
  popupExclusivityGroupId: Int = daemonFixFetcher.eid,
) {
  // the fix under the list's cursor, first where the list's cursor stands
  val cursorFix = state<DaemonFix?> { daemonFixFetcher.cursorFix() }
  // shown or hidden for the popup, wherever it is drawn
  val isPreviewExpanded = durableState(daemonFixFetcher, "previewExpanded") { AltEnterPreviewExpandedDefault() }
  val widthState = state { popupMinWidth }
  AltEnterPopupContent(cursorFix, daemonFixFetcher, isPreviewExpanded, experiment, widthState, popupExclusivityGroupId,
                       getCurrent(LocalPluginScope)).invoke(this)
}

/** Shows or hides the preview beside the list. */
internal class AltEnterTogglePreviewAction(private val isPreviewExpanded: StateCell<Boolean>) : (ActionBuilder) -> Unit {
  override fun invoke(builder: ActionBuilder): Unit = with(builder) {
    shortcut(CommonTrigger.ToggleQuickFixesPreview)
    callback {
      isPreviewExpanded.update { !it }
    }
  }
}

/** Enter in the popup: what [AltEnterPopupViewChange] makes of the popup's state. */
internal class AltEnterApplyFixAction(private val altEnterState: AltEnterEntity, private val pluginScope: PluginScope) : (ActionBuilder) -> Unit {
  override fun invoke(builder: ActionBuilder): Unit = with(builder) {
    shortcut(CommonTrigger.Confirm)
    callback {
      AltEnterPopupViewChange(altEnterState, ContributionScope(pluginScope)).invoke()
    }
  }
}

/** Whether a fix's settings page shows. */
internal fun AltEnterEntity.isDetailSelected(): Boolean = selectedIndexForDetail != null

/** Enter on the preselected fix's settings page: the fix applies with the settings given. */
internal class AltEnterSettingDialogChange(private val altEnterState: AltEnterEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) = confirmFix(changeScope, altEnterState, altEnterState.preselectedFixToApply)
}

/** Enter on a fix's settings page: that fix applies with the settings given. */
internal class AltEnterDetailConfirmChange(private val altEnterState: AltEnterEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) =
    confirmFix(changeScope, altEnterState, altEnterState.selectedIndexForDetail?.let { altEnterState.quickFixes.getOrNull(it) })
}

/** Enter on the list: the fix under the cursor applies, or opens its settings page; once a fix is confirmed, nothing. */
internal class AltEnterDefaultChange(private val altEnterState: AltEnterEntity) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    if (altEnterState.exists() && !altEnterState.fixConfirmed) confirmFix(changeScope, altEnterState, altEnterState.cursorFix())
  }
}

/** Confirms [fix] of the popup's [altEnterState], then applies it once the change is made, or opens its settings page in the popup. */
private fun confirmFix(changeScope: ChangeScope, altEnterState: AltEnterEntity, fix: DaemonFix?) {
  if (!altEnterState.exists() || fix == null) return
  ApplyFixOptionsConfirm(altEnterState)(changeScope)
  val pluginScope = findPluginScope(CodePlugin)
  pluginScope.saga(altEnterState.editor) {
    applyFixOrPrepareFirstPage(altEnterState, fix, pluginScope, null) { ApplyFixOptionsApply(altEnterState, fix, it) }
  }
}

/** The fix under the cursor of the popup's list. */
internal fun AltEnterEntity.cursorFix(): DaemonFix? {
  val cursorKey = durableState(this, "altEnterState") { ListState() }.value.cursorKey
  return quickFixes.firstOrNull { it.quickFix.name == cursorKey } ?: quickFixes.firstOrNull()
}

/** A change of the preview's visibility: the preview shows while no fix is confirmed. */
internal class AltEnterPreviewStateSetter(
  private val isPreviewExpanded: StateCell<Boolean>,
  private val altEnterState: AltEnterEntity,
) : ((Boolean) -> Boolean) -> Unit {
  override fun invoke(update: (Boolean) -> Boolean) {
    isPreviewExpanded.update { update(it && !altEnterState.fixConfirmed) }
  }
}

/** The list of fixes of [altEnterState] (or the settings page of one) with the footer, and, once a fix is confirmed, that it applies. */
@Composable
internal fun NoriaContext.renderQuickFixPopup(
  altEnterState: AltEnterEntity,
  widthState: StateCell<Dp>,
  cursorFix: StateCell<DaemonFix?>,
  enableSpeedSearch: Boolean,
) {
  ProgressIndicatorBox { indicator ->
    RenderQuickFixPopupContent(altEnterState, enableSpeedSearch, enableSpeedSearch, cursorFix, widthState)
      .invoke(this, NoriaCompoundProgressIndicator(indicator))
  }
}

/** The second step of confirming a fix: a short while after the first, the popup says that the fix applies. */
internal suspend fun OffshoreContext.fixConfirmedSecondStepState(fixConfirmedFirstStep: Boolean): Boolean {
  delay(300)
  return fixConfirmedFirstStep
}

/** Places the main part, the footer below it, and the overlays of an applying fix over both. */
internal class PopupPartsPlacement(
  private val mainPart: Placeable,
  private val footer: Placeable,
  private val applyingFix: Placeable?,
  private val applyingFixText: Placeable?,
) : (Placeable.PlacementScope) -> Unit {
  override fun invoke(scope: Placeable.PlacementScope): Unit = with(scope) {
    mainPart.place(0, 0)
    footer.place(0, mainPart.height)
    applyingFix?.place(0, 0)
    applyingFixText?.place(0, 0)
  }
}

/** Whether [fix] asks for settings (its fetched result has dialogs). */
internal fun fixHasSettings(altEnterState: AltEnterEntity, fix: DaemonFix): Boolean =
  altEnterState.currentFixSettings[fix]?.isNotEmpty() == true ||
  altEnterState.fetchedInsertions[fix.withSettings(altEnterState.currentFixSettings[fix])]?.lastSuccessfulResult?.dialogs?.isNotEmpty() == true

/** The settings page of the fix that [altEnterState] details. */
@Composable
internal fun NoriaContext.FixSettingsGroup(altEnterState: AltEnterEntity, progressIndicator: CompoundProgressIndicator, enableSpeedSearch: Boolean) {
  Box {
    AltEnterMainPartContent(altEnterState, progressIndicator, enableSpeedSearch).invoke(this)
  }
}

/** What the popup's list does: Enter (or a click) on a fix applies it, or opens its settings page. */
internal class ListModelSettings(private val pluginScope: PluginScope, private val altEnterState: AltEnterEntity) : ListActionHandler<DaemonFix> {
  override fun onAction(item: DaemonFix) {
    pluginScope.changeAsync { confirmFix(this, altEnterState, item) }
  }
}

/** The change-card action of the popup's list: the settings page of the fix that [targetItem] shows. */
internal class ChangeCardActionCallback(private val targetItem: Requirement<ListItem<*>>, private val state: AltEnterEntity) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope) {
    val fix = scope.getValue(targetItem).value as? DaemonFix ?: return
    OpenFixSettings(findPluginScope(CodePlugin), state)(fix)
  }
}

/** Opens the settings page of a fix (its settings icon). */
internal class OpenFixSettings(private val pluginScope: PluginScope, private val altEnterState: AltEnterEntity) : (DaemonFix) -> Unit {
  override fun invoke(fix: DaemonFix) {
    pluginScope.launch {
      val result = fetchInsertionAndGetIntentionResult(altEnterState, fix)
      change { ApplyFixOptionsApply(altEnterState, fix, result).invoke(this) }
    }
  }
}

/** Shows the settings page of [fix] (its first dialog). */
internal fun enterDetailOrNextDialog(changeScope: ChangeScope, state: AltEnterEntity, fix: DaemonFix) {
  if (!state.exists()) return
  changeScope.set(state, AltEnterEntity.selectedIndexForDetailAttr, state.quickFixes.indexOf(fix).coerceAtLeast(0))
  changeScope.set(state, AltEnterEntity.settingDialogsIndicesAttr, if (state.currentFixSettings[fix].orEmpty().isNotEmpty()) 0 else null)
}

/** A row of the list: the fix's name, then its settings icon. */
@Composable
internal fun RowScope.renderFixesItem(
  fix: DaemonFix,
  opts: ListItemOpts,
  altEnterState: AltEnterEntity,
  iconSize: DpSize,
  changeCardAction: (DaemonFix) -> Unit,
) {
  val context = LocalNoriaContext.current
  context.defaultListCell(opts, { itemCellColors(it) }) { colors ->
    FixesItemRowContent(fix, colors, altEnterState, opts, iconSize, changeCardAction).invoke(this)
  }
}

/** Fetches what [fix] does with [settings] while it is under the cursor, unless it was [alreadyFetched]. */
@Composable
internal fun NoriaContext.scheduleFetchInsertionForQuickFix(
  altEnterState: AltEnterEntity,
  fix: DaemonFix,
  settings: List<DaemonApi.DialogInfo>?,
  progressIndicator: NoriaCompoundProgressIndicator,
  alreadyFetched: Boolean,
) {
  LaunchedBackgroundEffect(fix, settings) {
    if (!alreadyFetched) progressIndicator.running {
      fetchInsertionForQuickFix(fix, settings, altEnterState)
    }
  }
}

/** The header of the fixes: the problem that [altEnterState] describes. */
@Composable
internal fun NoriaContext.DescriptionSlot(altEnterState: AltEnterEntity) {
  altEnterState.descriptionHeader?.let { header ->
    Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
      UiText(header.description, color = theme[ThemeKeys.textSecondary])
    }
  }
}

@Composable
internal fun NoriaContext.SpacerSlot() {
  HorizontalSeparator(Modifier.fillMaxWidth())
}

@Composable
internal fun NoriaContext.ListSlot(model: ListModel<DaemonFix>) {
  FixesListContent(model).invoke(this)
}

/** The header, its separator and the list, one below the other. */
internal val LayoutPolicy: MeasureScope.(List<List<Measurable>>, Constraints) -> MeasureResult = { measurables, constraints ->
  PopupLayoutMeasure(this, measurables, constraints)
}

/** The settings page of the fix that [altEnterState] details: its name (and the way back), then its dialog. */
@Composable
internal fun BoxScope.renderFixDetail(altEnterState: AltEnterEntity, progressIndicator: CompoundProgressIndicator, enableSpeedSearch: Boolean) {
  val context = LocalNoriaContext.current
  val detailedFix = altEnterState.selectedIndexForDetail?.let { altEnterState.quickFixes.getOrNull(it) } ?: return
  val dialogIndex = altEnterState.settingDialogsIndices
  // the settings given go to the popup's state, so that the fix applies (and its result is fetched) with them
  val givenSettings = dbCell({ altEnterState.currentFixSettings[detailedFix].orEmpty() }) { dialogs ->
    if (altEnterState.exists()) set(altEnterState, AltEnterEntity.currentFixSettingsAttr, altEnterState.currentFixSettings.put(detailedFix, dialogs))
  }
  val settingDialogs = state({ givenSettings.value }) { update -> givenSettings.value = update(givenSettings.value) }
  context.LaunchedBackgroundEffect(settingDialogs.read()) {
    fetchInsertionForQuickFix(detailedFix, settingDialogs.read(), altEnterState)
  }
  context.Column {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
      RenderFixDetailRow(altEnterState, detailedFix).invoke(NoriaRowScope(context, this))
    }
    settingDialogs.read().forEachIndexed { index, dialogInfo ->
      if (dialogIndex == null || index == dialogIndex) {
        RenderFixDetailAction(dialogInfo, altEnterState, detailedFix, enableSpeedSearch, settingDialogs, index).invoke(context)
      }
    }
  }
}

/** Puts a changed setting of the dialog at [dialogIndex] into [settingDialogs], beside the other settings as they stand now. */
internal class DialogSettingAction(
  private val settingDialogs: StateCell<List<DaemonApi.DialogInfo>>,
  private val dialogIndex: Int?,
  private val dialogInfo: DaemonApi.DialogInfo,
) : (Int, DaemonApi.DialogSetting) -> Unit {
  override fun invoke(settingIndex: Int, setting: DaemonApi.DialogSetting) {
    val index = dialogIndex ?: return
    settingDialogs.update { dialogs ->
      val current = dialogs.getOrNull(index) ?: dialogInfo
      dialogs.toMutableList().also { it[index] = current.copy(settings = current.settings.toMutableList().also { settings -> settings[settingIndex] = setting }) }
    }
  }
}

/** A dialog of a fix: its message, then its settings, the first one focused. */
@Composable
internal fun NoriaContext.renderDialog(
  dialogInfo: DaemonApi.DialogInfo,
  altEnterState: AltEnterEntity,
  detailedFix: DaemonFix?,
  enableSpeedSearch: Boolean,
  onSettingChange: (Int, DaemonApi.DialogSetting) -> Unit,
) {
  detailedFix ?: return
  val focusRequester = remember { FocusRequester() }
  Column(Modifier.padding(vertical = 6.dp)) {
    if (dialogInfo.message != null) {
      Column(Modifier.padding(horizontal = altEnterDialogPadding, vertical = 4.dp)) {
        RenderDialogMessages(dialogInfo).invoke(NoriaColumnScope(this@renderDialog, this))
      }
    }
    dialogInfo.settings.forEachIndexed { settingIndex, setting ->
      Column(Modifier.padding(vertical = 4.dp).let { if (settingIndex == 0) it.focusRequester(focusRequester) else it }) {
        RenderDialogSetting(setting, altEnterState, detailedFix, dialogInfo.settings.size == 1, enableSpeedSearch, onSettingChange, settingIndex,
                            if (settingIndex == 0) focusRequester else null).invoke(NoriaColumnScope(this@renderDialog, this))
      }
    }
  }
}

/** Applies the change of a choice list's chosen items at once, with the setting changed. */
internal fun choiceListItemAction(
  valueChanged: (DaemonApi.DialogSetting.MainChoice) -> Unit,
  setting: DaemonApi.DialogSetting.MainChoice,
  pluginScope: PluginScope,
  altEnterState: AltEnterEntity,
  detailedFix: DaemonFix,
): (Int) -> Unit = { index ->
  valueChanged(setting.copy(value = setOf(index)))
  pluginScope.launch { applyFixOrPrepareFirstPage(altEnterState, detailedFix, pluginScope, null) { ApplyFixOptionsApply(altEnterState, detailedFix, it) } }
}

/** Draws one kind of setting of a fix's dialog; [render] hands a changed setting to its callback. */
interface BackendControlRenderer<T : DaemonApi.DialogSetting> {
  @Composable
  fun NoriaContext.render(
    valueChanged: (T) -> Unit,
    altEnterState: AltEnterEntity,
    detailedFix: DaemonFix,
    isAlone: Boolean,
    enableSpeedSearch: Boolean,
  )
}

/** Draws [setting] in [context]; a changed setting goes to [settingChanged]. */
@Composable
internal fun BackendControlRenderer<out DaemonApi.DialogSetting>.render(
  context: NoriaContext,
  settingChanged: (DaemonApi.DialogSetting) -> Unit,
  altEnterState: AltEnterEntity,
  detailedFix: DaemonFix,
  isAlone: Boolean,
  enableSpeedSearch: Boolean,
) = with(this) { context.render(settingChanged, altEnterState, detailedFix, isAlone, enableSpeedSearch) }

/**
 * The preview of the fix under the cursor: what it changes, once its result came. The editors that
 * show its changed files are made for the result, and deleted when the preview goes or the popup does.
 */
@Composable
internal fun NoriaContext.previewPopup(altEnterState: AltEnterEntity, widthState: StateCell<Dp>, cursorFix: StateCell<DaemonFix?>) {
  // on a fix's settings page, that fix
  val fix = altEnterState.selectedIndexForDetail?.let { altEnterState.quickFixes.getOrNull(it) } ?: cursorFix.read() ?: return
  val intentionResult = altEnterState.fetchedInsertions[fix.withSettings(altEnterState.currentFixSettings[fix])]?.lastSuccessfulResult ?: return
  val changedFiles = state<List<ChangedFile>?>(intentionResult) { null }
  val pluginScope = getCurrent(LocalPluginScope)
  DisposableEffect(intentionResult) {
    val job = pluginScope.launch {
      var files = emptyList<ChangedFile>()
      try {
        withContext(NonCancellable) { files = changedFilesOf(intentionResult) }
        changedFiles.value = files
        withEntities(altEnterState) { awaitCancellation() }
      }
      finally {
        withContext(NonCancellable) { change(DeletePreviewEditors(files)) }
      }
    }
    onDispose { job.cancel() }
  }
  renderPreviewPopup(altEnterState, intentionResult, changedFiles.read(), widthState.read())
}

/** A file that a fix changes: the editor that shows its change, where it is, what kind of change, and the numbers of the editor's lines. */
data class ChangedFile(
  val editorEntity: EditorEntity,
  val fileAddress: FileAddress?,
  val changeKind: FileChangeKind,
  val lineNumberCustomRenderer: ((Int) -> String)? = null,
  val lineNumberCustomWidth: Int? = null,
)

enum class FileChangeKind { Modified }

/** The colour of the name of a file changed so. */
internal fun colorForFileChangeKind(kind: FileChangeKind): ThemeKey = when (kind) {
  FileChangeKind.Modified -> ThemeKeys.fileStatusModified
}

/**
 * The files whose text [intentionResult]'s edits change, each with a new editor that shows the
 * change: the line diff of its text and the text that the edit makes of it, its lines numbered as in
 * the file (a removed line as before the fix, the others as after it).
 */
internal suspend fun changedFilesOf(intentionResult: DaemonApi.QuickFixResponse): List<ChangedFile> =
  intentionResult.actions.filterIsInstance<DaemonApi.DocumentEdit>().mapNotNull { edit ->
    val document = entity(DocumentEntity.UidAttr, edit.file.path) as DocumentEntity? ?: return@mapNotNull null
    val before = document.text.toString()
    val diff = InlineDiff.of(before, edit.operation.operation.apply(before))
    if (diff.lines.none { it.changed }) return@mapNotNull null
    var oldLine = 0
    var newLine = 0
    val numbers = diff.lines.map { if (it.changed && !it.added) ++oldLine else { if (!it.changed) oldLine++; ++newLine } }
    val fileAddress = FileAddress.of(document.file.path)
    ChangedFile(createRealInlineDiffEditor(diff, fileAddress), fileAddress, FileChangeKind.Modified,
                { line -> numbers[line].toString() }, numbers.max().toString().length)
  }

/** The changed files, each with the editor that shows its change. */
@Composable
internal fun NoriaContext.renderPreview(changedFiles: List<ChangedFile>, altEnterState: AltEnterEntity) {
  Column(Modifier.background(theme[ThemeKeys.popupBackground]).padding(8.dp)) {
    PreviewColumnContent(changedFiles, FileAddress.of(altEnterState.editor.document.file.path)).invoke(NoriaColumnScope(this@renderPreview, this))
  }
}

