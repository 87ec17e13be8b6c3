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
  val startSentinelAnchor: LocalAnchor? by startSentinelAnchorAttr
  /**
   * The position at which the insertion is made.
   * */
  val startAnchor: LocalAnchor by startAnchorAttr
  val originalStartAnchor: LocalAnchor by originalStartAnchorAttr
  val endAnchor: LocalAnchor by endAnchorAttr
  val completionParts: List<Pair<Long, String>> by completionPartsAttr
  val contributor: InlineCompletionContributor by contributorAttr
  val inlineCompletionSuggestion: InlineCompletionSuggestion by inlineCompletionSuggestionAttr
  val meta: BoundedOpenMap<InlineCompletionContributor, Any> by metaAttr

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    return object : DocumentComponent {
      override fun onCommit() {
        with(changeScope) {
          with(this@InlineCompletionEntity) {
            if (updateCompletion(this@InlineCompletionEntity)) {
              val wasVisible = inlineCompletionIsVisible(editor)

              val inlays = inlineCompletionSuggestion.parts
              val caretOffset = editor.multiCaret.primaryCaret.offset
              if (caretOffset < startAnchor.offset || (inlays.firstOrNull()?.first ?: Long.MAX_VALUE) < caretOffset) {
                contributor.report(InlineCompletionEventType.Declined.CaretMoved, meta)
                deleteInlineCompletion(this@InlineCompletionEntity)
                return
              }

              // If startSentinel has moved past the startAnchor, user must have typed something that doesn't match this completion.
              if (startSentinelAnchor?.run { offset >= startAnchor.offset } == true) {
                contributor.report(InlineCompletionEventType.Declined.UnmatchedTyping, meta)
                deleteInlineCompletion(this@InlineCompletionEntity)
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
    val startSentinelAnchorAttr = optionalRef<LocalAnchor>("startSentinelAnchor", RefFlags.CASCADE_DELETE)
    /**
     * The position at which the insertion is made.
     * */
    val startAnchorAttr = requiredRef<LocalAnchor>("startAnchor", RefFlags.CASCADE_DELETE)
    val originalStartAnchorAttr = requiredRef<LocalAnchor>("originalStartAnchor", RefFlags.CASCADE_DELETE)
    val endAnchorAttr = requiredRef<LocalAnchor>("endAnchor", RefFlags.CASCADE_DELETE)
    val completionResultAttr = optionalValue("completionResult", String.serializer())
    val completionPartsAttr = requiredValue("completionParts", ListSerializer(PairSerializer(Long.serializer(), String.serializer())))
    val contributorAttr = requiredTransient<InlineCompletionContributor>("contributor")
    val inlineCompletionSuggestionAttr = requiredTransient<InlineCompletionSuggestion>("inlineCompletionSuggestion")
    val metaAttr = requiredTransient<BoundedOpenMap<InlineCompletionContributor, Any>>("meta")
  }
}
