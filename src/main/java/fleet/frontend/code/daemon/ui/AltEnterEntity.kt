/*
 * Holds the state of a quick-fix popup over a text range as a database entity tied to an editor
 * document component. It keeps the offered fixes, the results fetched per fix and settings, the
 * dialog settings per fix, selection indices, flags, and the job that applies a result. Each
 * property reads its attribute from the companion, and optional ones come back null when unset.
 * Booleans, ints and the range are stored with serializers; in-memory objects such as maps, fixes
 * and the job are transient attributes.
 */
package fleet.frontend.code.daemon.ui

import andel.editor.DocumentComponent
import andel.text.TextRange

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.getOptional
import com.jetbrains.rhizomedb.getRequired

import fleet.frontend.code.documentation.DaemonTooltipData
import fleet.frontend.editor.EditorComponentEntity
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.logging.KLoggers

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.CompletableJob
import kotlinx.serialization.builtins.serializer

interface AltEnterEntity: EditorComponentEntity<DocumentComponent> {
  val quickFixes: List<DaemonFix> get() = getRequired(quickFixesAttr)
  val fetchedInsertions: PersistentMap<DaemonFixWithSettings, IntentionResultState> get() = getRequired(fetchedInsertionsAttr)
  val currentFixSettings: PersistentMap<DaemonFix, List<DaemonApi.DialogInfo>> get() = getRequired(currentFixSettingsAttr)
  val modal: Boolean get() = getRequired(modalAttr)
  val descriptionHeader: DaemonTooltipData? get() = getOptional(descriptionHeaderAttr)
  val postlinePopup: Boolean get() = getRequired(postlinePopupAttr)
  val targetOffset: TextRange get() = getRequired(targetOffsetAttr)
  val resultApplyingJob: CompletableJob get() = getRequired(resultApplyingJobAttr)
  val selectedIndexForDetail: Int? get() = getOptional(selectedIndexForDetailAttr)
  val settingDialogsIndices: Int? get() = getOptional(settingDialogsIndicesAttr)
  val fixConfirmed: Boolean get() = getRequired(fixConfirmedAttr)
  val appliedFix: DaemonFixWithSettings? get() = getOptional(appliedFixAttr)
  val mode: Mode get() = getRequired(modeAttr)
  val preselectedFixToApply: DaemonFix? get() = getOptional(preselectedFixToApplyAttr)

  /**
   * Takes a change scope, so closing runs inside a database change.
   */
  fun close(changeScope: ChangeScope)

  /**
   * Sealed, so a when over Mode only has to cover Production and Test.
   */
  sealed class Mode {
    data object Production : Mode()

    // human readable, exact quick fix name.
    data class Test(val expectedQuickFixName: String) : Mode()
  }

  /**
   * Registered under EditorComponentEntity, so these attributes sit alongside the editor
   * component's own.
   */
  companion object : Mixin<AltEnterEntity>(AltEnterEntity::class, EditorComponentEntity) {

    val quickFixesAttr = requiredTransient<List<DaemonFix>>("quickFixes")

    /**
     * Keyed by a fix together with its settings, so the same fix under different settings keeps a
     * separate result state.
     */
    val fetchedInsertionsAttr = requiredTransient<PersistentMap<DaemonFixWithSettings, IntentionResultState>>("fetchedInsertions")
    val currentFixSettingsAttr = requiredTransient<PersistentMap<DaemonFix, List<DaemonApi.DialogInfo>>>("currentFixSettings")

    val modalAttr = requiredValue("modal", Boolean.serializer())

    val descriptionHeaderAttr = optionalTransient<DaemonTooltipData>("descriptionHeader")

    val postlinePopupAttr = requiredValue("postlinePopup", Boolean.serializer())

    val targetOffsetAttr = requiredValue("targetOffset", TextRange.serializer())

    /**
     * Transient because a live coroutine job has no serializer, unlike the value attributes.
     */
    val resultApplyingJobAttr = requiredTransient<CompletableJob>("resultApplyingJob")

    val selectedIndexForDetailAttr = optionalValue("selectedIndexForDetail", Int.serializer())

    val settingDialogsIndicesAttr = optionalValue("settingDialogsIndices", Int.serializer())

    val fixConfirmedAttr = requiredValue("fixConfirmed", Boolean.serializer())

    val appliedFixAttr = optionalTransient<DaemonFixWithSettings>("appliedFix")

    val modeAttr = requiredTransient<Mode>("mode")

    /** helper for preselecting fix to apply upon insertion **/
    val preselectedFixToApplyAttr = optionalTransient<DaemonFix>("preselectedFixToApply")

    /**
     * Internal, so only code in this module logs through it.
     */
    internal val logger = KLoggers.logger(AltEnterEntity::class)
  }
}
