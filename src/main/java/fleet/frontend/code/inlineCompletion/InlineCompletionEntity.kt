package fleet.frontend.code.inlineCompletion

import andel.editor.DocumentComponent
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.document.LocalAnchor
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.multiCaret
import fleet.util.openmap.BoundedOpenMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.PairSerializer
import kotlinx.serialization.builtins.serializer

data class InlineCompletionEntity(override val eid: EID) : EditorComponentEntity<DocumentComponent> {
  val startSentinelAnchor: LocalAnchor? by StartSentinelAnchorAttr
  /**
   * The position at which the insertion is made.
   * */
  val startAnchor: LocalAnchor by StartAnchorAttr
  val originalStartAnchor: LocalAnchor by OriginalStartAnchorAttr
  val endAnchor: LocalAnchor by EndAnchorAttr
  val completionParts: List<Pair<Long, String>> by CompletionPartsAttr
  val contributor: InlineCompletionContributor by ContributorAttr
  val inlineCompletionSuggestion: InlineCompletionSuggestion by InlineCompletionSuggestionAttr
  val meta: BoundedOpenMap<InlineCompletionContributor, Any> by MetaAttr

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    return object : DocumentComponent {
      override fun onCommit() {
        with(changeScope) {
          with(this@InlineCompletionEntity) {
            if (updateCompletion()) {
              val wasVisible = inlineCompletionIsVisible(editor)

              val inlays = inlineCompletionSuggestion.parts
              val caretOffset = editor.multiCaret.primaryCaret.offset
              if (caretOffset < startAnchor.offset || (inlays.firstOrNull()?.first ?: Long.MAX_VALUE) < caretOffset) {
                contributor.report(InlineCompletionEventType.Declined.CaretMoved, meta)
                deleteInlineCompletion()
                return
              }

              // If startSentinel has moved past the startAnchor, user must have typed something that doesn't match this completion.
              if (startSentinelAnchor?.run { offset >= startAnchor.offset } == true) {
                contributor.report(InlineCompletionEventType.Declined.UnmatchedTyping, meta)
                deleteInlineCompletion()
                return
              }

              // Refresh the speculative edits only when the completion was already shown.
              if (wasVisible) {
                upsertSpeculativeEditsEntity(editor, inlays, inlineCompletionSuggestion.hoverable)
              }
            }
          }
        }
      }
    }
  }

  companion object : EntityType<InlineCompletionEntity>(InlineCompletionEntity::class, ::InlineCompletionEntity, EditorComponentEntity) {
    val StartSentinelAnchorAttr = optionalRef<LocalAnchor>("startSentinelAnchor", RefFlags.CASCADE_DELETE)
    /**
     * The position at which the insertion is made.
     * */
    val StartAnchorAttr = requiredRef<LocalAnchor>("startAnchor", RefFlags.CASCADE_DELETE)
    val OriginalStartAnchorAttr = requiredRef<LocalAnchor>("originalStartAnchor", RefFlags.CASCADE_DELETE)
    val EndAnchorAttr = requiredRef<LocalAnchor>("endAnchor", RefFlags.CASCADE_DELETE)
    val CompletionResultAttr = optionalValue("completionResult", String.serializer())
    val CompletionPartsAttr = requiredValue("completionParts", ListSerializer(PairSerializer(Long.serializer(), String.serializer())))
    val ContributorAttr = requiredTransient<InlineCompletionContributor>("contributor")
    val InlineCompletionSuggestionAttr = requiredTransient<InlineCompletionSuggestion>("inlineCompletionSuggestion")
    val MetaAttr = requiredTransient<BoundedOpenMap<InlineCompletionContributor, Any>>("meta")
  }
}
