/*
 * The quick-fix glue between the popups and the daemons' services: the fixes a service offers over a
 * range, what a fix does with the settings of its dialogs (fetched into the popup's state), whether
 * the user must still choose settings, applying a fix's result once, and closing the popup.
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

/** Whether the user must act before the fix applies: its result did not come, or it asks for settings. */
fun isUserChoiceRequired(altEnter: AltEnterEntity, intentionResult: DaemonApi.QuickFixResponse?): Boolean =
  intentionResult == null || intentionResult.dialogs.isNotEmpty() && altEnter.mode == AltEnterEntity.Mode.Production && altEnter.appliedFix == null &&
  altEnter.currentFixSettings[altEnter.preselectedFixToApply ?: altEnter.quickFixes.first()] == null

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
 * else the state goes to the fix's first settings page, with the settings its result asks for.
 */
internal suspend fun applyFixOrPrepareFirstPage(altEnter: AltEnterEntity, fix: DaemonFix, pluginScope: PluginScope, point: DpOffset?) {
  val intentionResult = fetchInsertionAndGetIntentionResult(altEnter, fix)
  if (!isUserChoiceRequired(altEnter, intentionResult)) {
    applyQuickFixOnce(pluginScope, altEnter, fix.withSettings(altEnter.currentFixSettings[fix]), intentionResult)
  }
  else change {
    if (altEnter.exists()) {
      val settings = altEnter.currentFixSettings.put(fix, intentionResult?.dialogs.orEmpty())
      set(altEnter, AltEnterEntity.currentFixSettingsAttr, settings)
      set(altEnter, AltEnterEntity.settingDialogsIndicesAttr, if (settings[fix].orEmpty().isNotEmpty()) 0 else null)
      set(altEnter, AltEnterEntity.selectedIndexForDetailAttr, 0)
      set(altEnter, AltEnterEntity.fixConfirmedAttr, false)
    }
  }
}
