/*
 * Gathers quick fixes from every daemon attached to an editor's document and opens them in a popup
 * entity. showQuickFixes settles a text range, then calls collectFixes, which queries each daemon
 * service and its markup inside editor cancellation. An empty result leads either to an early
 * return or to a "no context actions" notification. Otherwise showAltEnterPopup builds a header
 * from the highlights and, in one change transaction, closes existing popups before showAltEnter
 * creates the entity with its starting state.
 */
package fleet.frontend.code.daemon.ui

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import fleet.frontend.editor.components.EditorPopupEntity
import noria.model.UniqueDataKey
import andel.intervals.Interval
import andel.operation.CapturedOffset
import andel.operation.rebaseOrNull
import andel.text.TextRange
import androidx.compose.ui.unit.DpOffset
import com.jetbrains.rhizomedb.entities
import fleet.common.document.DocumentComponentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.asDocument
import fleet.common.document.createAnchor
import fleet.common.document.location
import fleet.frontend.FeatureFlags
import fleet.frontend.code.daemon.DaemonMarkupData
import fleet.frontend.code.daemon.DocumentDaemonEntity
import fleet.frontend.code.daemon.daemonService
import fleet.frontend.code.documentation.DaemonTooltipData
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.multiCaret
import fleet.frontend.editor.withEditorCancellation
import fleet.frontend.editor.components.closeAllPopups
import fleet.frontend.editor.components.showEditorNotification
import fleet.frontend.settings.settings
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.rpc.core.retry
import fleet.util.EnumSet
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.Job
import noria.model.Action
import noria.model.ActionId
import noria.model.buildAction
import noria.model.components.editor.MarkupData

data class AltEnterPopupEntity(override val eid: Int) : EditorPopupEntity, AltEnterEntity {
  override val popupKey: String get() = POPUP_KEY

  override fun close(changeScope: ChangeScope) = super<EditorPopupEntity>.close(changeScope)

  companion object : EntityType<AltEnterPopupEntity>(AltEnterPopupEntity::class, ::AltEnterPopupEntity, EditorPopupEntity, AltEnterEntity) {
    private const val POPUP_KEY = "quickFixes"

    /**
     * For testing purposes only.
     */
    val TestingOptimisationFixName: UniqueDataKey<String> = UniqueDataKey<String>("alt-enter/test/fix-name")
  }
}

val altEnterAction: Action = buildAction(
  actionId = ActionId("editor/show-quick-fixes"),
  name = "Show Quick Fixes",
  handler = altEnterActionBody
)

fun ContributionScope.altEnterSettingKeysExt() = settings(altEnterSettingKeysExtBody)

fun DaemonFix.withoutSettings(): DaemonFixWithSettings = DaemonFixWithSettings(this, null)
/**
 * Passing null here gives the same result as withoutSettings.
 */
fun DaemonFix.withSettings(settings: List<DaemonApi.DialogInfo>?): DaemonFixWithSettings {
  return DaemonFixWithSettings(this, settings)
}

/**
 * The modal flag is also passed on as cancelOnEdit, so a modal request is collected under
 * cancel-on-edit.
 */
internal suspend fun showQuickFixes(
  modal: Boolean = true,
  showFeedbackOnEmptyContextActions: Boolean = FeatureFlags.alwaysShowFeedbackOnEmptyContextActions,
  editor: EditorEntity,
  forcedOffset: CapturedOffset?,
  point: DpOffset?,
  postlinePopup: Boolean = false,
  popupMode: AltEnterEntity.Mode = AltEnterEntity.Mode.Production,
) {
  // The forced offset is used only when nothing is selected; otherwise the selection defines the range
  val (startOffset, endOffset) = forcedOffset
    ?.takeIf { editor.multiCaret.primaryCaret.selection.isEmpty() }
    ?.rebaseOrNull(editor.document.asDocument())
    ?.let { (it to it) }
    ?: editor.multiCaret.primaryCaret.selection.let { (it.start to it.end) }
  // A forced offset gives an empty range, so an offset that rebases to 42 becomes TextRange(42,
  // 42). If rebasing returns null, or a selection exists, the primary caret's selection bounds are
  // used instead.
  val offset = TextRange(startOffset, endOffset)
  val (fixes, query) = collectFixes(editor = editor,
                                    cancelOnEdit = modal,
                                    range = offset,
                                    point = point
  )
  if (fixes.isEmpty()) {
    // The silent return needs both no highlights and the feedback flag off. If highlights exist
    // but no fixes, the notification is still shown.
    if (query.isEmpty() && !showFeedbackOnEmptyContextActions) return
    if (AltEnterEntity.logger.isDebugEnabled) AltEnterEntity.logger.debug("No context actions available at range $offset in ${editor.document.location}")
    change {
      // The notification sits at the caret, not at the start of the queried range.
      showEditorNotification(editor = editor,
                             offset = editor.multiCaret.primaryCaret.position.offset,
                             point = point,
                             text = "No context actions available at this location")
    }
    return
  }
  showAltEnterPopup(
        query = query,
        editor = editor,
        offset = offset,
        point = point,
        fixes = fixes,
        postlinePopup = postlinePopup,
        modal = modal,
        mode = popupMode)
}

private fun ChangeScope.showAltEnter(
  editor: EditorEntity,
  fixes: List<DaemonFix>,
  offset: TextRange,
  point: DpOffset?,
  modal: Boolean,
  postlinePopup: Boolean,
  header: DaemonTooltipData?,
  mode: AltEnterEntity.Mode,
) {
  // Every popup starts with empty fetched-insertion and settings maps, no selected detail or
  // dialog index, an unconfirmed fix and a fresh Job for applying results.
  AltEnterPopupEntity.new {
    it[DocumentComponentEntity.documentAttr] = editor.document
    it[AltEnterEntity.quickFixesAttr] = fixes
    it[AltEnterEntity.modalAttr] = modal
    it[AltEnterEntity.targetOffsetAttr] = offset
    it[AltEnterEntity.descriptionHeaderAttr] = header
    it[AltEnterEntity.fetchedInsertionsAttr] = persistentHashMapOf()
    it[AltEnterEntity.currentFixSettingsAttr] = persistentHashMapOf()
    it[AltEnterEntity.selectedIndexForDetailAttr] = null
    it[AltEnterEntity.settingDialogsIndicesAttr] = null
    it[AltEnterEntity.fixConfirmedAttr] = false
    it[EditorPopupEntity.pointAttr] = point
    it[AltEnterEntity.postlinePopupAttr] = postlinePopup
    // Postline popups anchor to the range start. All others anchor to the caret, which may differ
    // from the range when there is a selection.
    it[EditorPopupEntity.anchorAttr] = createAnchor(editor.document,
                                  if (postlinePopup) offset.start
                                  else editor.multiCaret.primaryCaret.position.offset)
    it[EditorComponentEntity.editorAttr] = editor
    it[AltEnterEntity.modeAttr] = mode
    it[AltEnterEntity.resultApplyingJobAttr] = Job()
  }
}

/**
 * Returns the deduplicated, priority-sorted fixes together with the daemons' highlights
 * overlapping the range. Both lists are filled only inside withEditorCancellation.
 */
suspend fun collectFixes(
  editor: EditorEntity,
  cancelOnEdit: Boolean,
  range: TextRange,
  point: DpOffset? = null,
  collectHighLights: Boolean = true,
  quickFixTypes: EnumSet<DaemonApi.QuickFixType> = EnumSet.allOf(DaemonApi.QuickFixType::class.java),
): Pair<List<DaemonFix>, List<Interval<Long, MarkupData>>> {
  val fixes = mutableListOf<DaemonFix>()
  val allHighlights = mutableListOf<Interval<Long, MarkupData>>()
  withEditorCancellation(editor = editor,
                         cancelOnEdit = cancelOnEdit) {
    // Daemons are found through the shared document attribute, and only DocumentDaemonEntity
    // instances are kept.
    val daemons: List<DocumentDaemonEntity> = entities(DocumentComponentEntity.documentAttr, editor.document).filterIsInstance<DocumentDaemonEntity>()
    for (daemon in daemons) {
      val service = daemon.daemonService
      // A daemon with no intervals is skipped before its service is asked for fixes.
      val markup = daemon.intervals ?: continue
      val quickFixes = retry {
        collectQuickFixes(editor = editor, point = point, service = service, offset = range, quickFixTypes = quickFixTypes)
      }
      // A null result means the service is not ready. The daemon then adds neither fixes nor
      // highlights, and the loop moves on.
      if (quickFixes == null) {
        if (AltEnterEntity.logger.isWarnEnabled) AltEnterEntity.logger.warn("Service is not ready: indexing in process")
        continue
      }
      if (AltEnterEntity.logger.isDebugEnabled) AltEnterEntity.logger.debug("AltEnter quickFixes: $quickFixes")
      fixes.addAll(quickFixes.map { DaemonFix(service, it) })
      // When collectHighLights is false, the highlight list comes back empty.
      if (collectHighLights) allHighlights.addAll(markup.query(range.start, range.end).filter(highlightFilter))
    }
  }

  // distinctBy keeps the first fix of each name, in daemon order. The stable descending sort then
  // treats a null priority as 0, so priorities 5, null, 3 come out as 5, 3, null.
  val distinctFixes = fixes
    .distinctBy { it.quickFix.name }
    .sortedByDescending { quickFix -> quickFix.quickFix.priority ?: 0 }

  return distinctFixes to allHighlights
}

private suspend fun showAltEnterPopup(query: List<Interval<Long, MarkupData>>,
                                      editor: EditorEntity,
                                      offset: TextRange,
                                      point: DpOffset?,
                                      fixes: List<DaemonFix>,
                                      postlinePopup: Boolean,
                                      modal: Boolean,
                                      mode: AltEnterEntity.Mode = AltEnterEntity.Mode.Production) {
  val description = query.mapNotNull {
    // Every interval's data must be DaemonMarkupData, because the cast throws otherwise. Entries
    // without a description are dropped.
    val daemonMarkupData = it.data as DaemonMarkupData
    daemonMarkupData.description?.let { description ->
      DaemonTooltipData(
        description,
        daemonMarkupData.severity,
        emptyList(),
        null,
      )
    }
  }
  // The header is the description with the smallest severity ordinal. It is null when no highlight
  // has a description.
  val header = description.minByOrNull {
    it.severity.ordinal
  }

  // Closing and creating happen in the same transaction, so the new popup replaces any popup open
  // on this editor.
  change {
    closeAllPopups(editor)
    showAltEnter(fixes = fixes,
                 offset = offset,
                 point = point,
                 modal = modal,
                 postlinePopup = postlinePopup,
                 header = header,
                 editor = editor,
                 mode = mode)
  }
}
