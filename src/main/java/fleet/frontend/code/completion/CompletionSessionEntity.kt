package fleet.frontend.code.completion

import andel.editor.DocumentComponent

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.exists

import fleet.common.document.SourcePosition
import fleet.frontend.code.completion.sorting.getOrCreateMLSortingContext
import fleet.frontend.editor.CancellableEditorSagaEntity
import fleet.frontend.editor.components.EditorPopupEntity
import fleet.frontend.editor.getMultiCaret
import fleet.util.logging.KLoggers

import kotlinx.collections.immutable.toPersistentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.serializer

import noria.model.PopupPlace

data class CompletionSessionEntity(override val eid: EID) : EditorPopupEntity {
  val cleanupTrigger: Channel<Unit> by CleanupTriggerAttr

  val restartCommands: Channel<SoftRestartRequest> by RestartCommandsAttr

  val subSession by SubSessionAttr

  fun assertiveSubSession(): CompletionSubSession {
    val subSession = subSession
    require(subSession != null) { "Subsession must be set at this CompletionSessionEntity" }
    require(subSession.exists()) { "SubSession must exist" }
    return subSession
  }
  val isInitialized get() = subSession != null

  val cancellableEditorSagaEntity by CancellableEditorSagaEntityAttr

  val showDocumentation by ShowDocumentationAttr

  val showAbove by ShowAboveAttr

  val popupPlace by PopupPlaceAttr

  /**
   * Component that keeps the completion session in sync with the caret and the document text,
   * closing or restarting the session when the caret leaves the completion range.
   */
  override fun asComponent(changeScope: ChangeScope): DocumentComponent = object : DocumentComponent {
    override fun onCommit() {
      val self = this@CompletionSessionEntity
      if (!self.exists() || self.subSession == null || self.assertiveSubSession().inserting) return

      changeScope.getOrCreateMLSortingContext(self)?.increaseGeneration()

      val subSession = self.assertiveSubSession()
      val currentOffset = self.editor.getMultiCaret().primaryCaret.position.offset.toLong()
      val newPosition = SourcePosition(self.document, currentOffset)

      if (currentOffset > subSession.completionRangeMarker.range.start && currentOffset <= subSession.completionRangeMarker.range.end) {
        val charSequence = self.editor.document.text
        val identifierStart = identifierEdge(currentOffset, charSequence, false)
        val identifierEnd = identifierEdge(currentOffset, charSequence, true)
        val noIdentifierOnTheRight =
          identifierStart == currentOffset && currentOffset == identifierEnd && !(atCompletionSequencePoint(currentOffset, self.editor.document))
        if (noIdentifierOnTheRight) {
          logger.debug { "We have no identifier on the right and on the left, closing the completion" }
          self.close(changeScope)
          return
        }

        val newCompletionPrefix = self.editor.document.let { document ->
          document.text.view().string(subSession.replacementRangeMarker.range.start.toInt().coerceAtMost(currentOffset.toInt()), currentOffset.toInt())
        }
        val offsetWentBeforeCompletionRange = currentOffset <= subSession.replacementRangeMarker.range.start
        if (self.shouldRestartBasedOnPrefix(newCompletionPrefix) || offsetWentBeforeCompletionRange) {
          logger.debug { if (offsetWentBeforeCompletionRange) "Offset went before completionRange.start, scheduling completion restart" else "New prefix satisfies the restart condition, scheduling completion restart" }
          changeScope.createAnchorAndScheduleRestart(subSession)
          return
        }

        changeScope.set(subSession, CompletionSubSession.completionPrefixAttr, newCompletionPrefix)
        changeScope.set(subSession, CompletionSubSession.primaryCaretPositionAttr, newPosition)

        val (adjustedCompletions, maxPrefix) = changeScope.adjustItemsAndSortWithML(subSession, currentOffset)

        if (subSession.completionItemsState === CompletionItemsState.Finished && adjustedCompletions.isEmpty()) {
          if (atCompletionSequencePoint(currentOffset, self.editor.document)) {
            logger.debug { "There are no items left to adjust, but completion sequence point has been typed. Do nothing, wait for a soft-restart" }
          }
          else {
            logger.debug {
              "No items left after adjustment + no more items coming. Closing session"
            }
            self.close(changeScope)
          }
          return
        }

        changeScope.updateCompletionRange(subSession, currentOffset - maxPrefix)
        val notAdjustedItemsIndex = buildMap {
          adjustedCompletions.forEach { adjustedCompletionItem ->
            put(adjustedCompletionItem.item.uid, adjustedCompletionItem)
          }
        }.toPersistentHashMap()

        subSession.filteredItems.update {
          FilteredItems(adjustedCompletions, notAdjustedItemsIndex)
        }
      }
      else {
        logger.debug { "Offset went out of completionRange, closing the completion" }
        self.close(changeScope)
        return
      }

    }
  }

  companion object : EntityType<CompletionSessionEntity>(CompletionSessionEntity::class, { CompletionSessionEntity(it) }, EditorPopupEntity) {
    internal val logger = KLoggers.logger(CompletionSessionEntity::class)

    val CleanupTriggerAttr = requiredTransient<Channel<Unit>>("cleanupTrigger")
    val RestartCommandsAttr = requiredTransient<Channel<SoftRestartRequest>>("restartCommands")
    val SubSessionAttr = optionalRef<CompletionSubSession>("subSession", RefFlags.CASCADE_DELETE)

    /**
     * Corresponding cancellableEditorSagaEntity.
     */
    val CancellableEditorSagaEntityAttr = optionalRef<CancellableEditorSagaEntity>(
      "cancellableEditorSagaEntity",
      RefFlags.CASCADE_DELETE,
      RefFlags.CASCADE_DELETE_BY,
    )

    val ShowDocumentationAttr = requiredValue("showDocumentation", Boolean.serializer())

    val ShowAboveAttr = requiredValue("showAbove", Boolean.serializer())

    val PopupPlaceAttr = optionalTransient<PopupPlace>("popupPlace")
  }

}
