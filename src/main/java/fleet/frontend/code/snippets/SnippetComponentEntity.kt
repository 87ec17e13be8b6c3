/*
 * Keeps the state of one live snippet session in the editor as a database entity. It holds the
 * current placeholder index, the snippet ids, choices and variables, plus transient runtime
 * handles for side-effect events and the final result. Placeholder intervals from the document
 * markup are matched against caret offsets to work out which placeholder is active. When one is
 * found, IndexAttr is rewritten and a navigation event is emitted. Retraction fails the result if
 * nothing finished it first, while shutdown keeps pushing Shutdown events through a saga.
 */
package fleet.frontend.code.snippets

import andel.editor.DocumentComponent
import andel.editor.EditorComponentKey
import andel.operation.CapturedOffset

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.RetractableEntity

import fleet.frontend.document.DocumentMarkupEntity
import fleet.frontend.editor.EditorComponentEntity
import fleet.frontend.editor.multiCaret
import fleet.kernel.saga
import fleet.plugins.misc.frontend.editor.actions.IgnoredLinesForTrimProviderEntity
import fleet.protocol.code.completion.VariableInformation
import fleet.util.UID

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

data class SnippetComponentEntity(override val eid: Int) : EditorComponentEntity<DocumentComponent>, DocumentMarkupEntity {
  /**
   * The companion is both the entity type and the editor component key, which is why editorKey
   * returns it.
   */
  companion object : EntityType<SnippetComponentEntity>(
    SnippetComponentEntity::class, ::SnippetComponentEntity, EditorComponentEntity, DocumentMarkupEntity
  ), EditorComponentKey<DocumentComponent> {

    val IndexAttr = requiredValue("index", Int.serializer())

    val AvailableIndicesAttr = requiredValue("availableIndices", ListSerializer(Int.serializer()))

    val SnippetIdsAttr = requiredValue("snippetIds", ListSerializer(UID.serializer()))

    val MainSnippetIdAttr = requiredValue("mainSnippetId", UID.serializer())

    val VariablesAttr = optionalValue("variables", ListSerializer(VariableInformation.serializer()))

    val ChoicesAttr = requiredValue("choices", MapSerializer(Int.serializer(), ListSerializer(String.serializer())))

    /**
     * Transient attributes hold live runtime objects that are never serialized, unlike the
     * requiredValue attributes above.
     */
    val SideEffectsFlowAttr = requiredTransient<MutableSharedFlow<SnippetSideEffectEvent>>("sideEffectsFlow")

    val OwnChangeAttr = requiredValue("ownChange", Boolean.serializer())

    /**
     * Optional and transient, so it reads as null until something stores a captured offset.
     */
    val FinalOffsetWhenSnippetDiesAttr = optionalTransient<CapturedOffset>("finalOffsetWhenSnippetDies")

    val IgnoredLinesAttr =
      requiredRef<IgnoredLinesForTrimProviderEntity>("ignoredLines", RefFlags.CASCADE_DELETE)

    val FinishResultAttr =
      requiredTransient<CompletableDeferred<SnippetFinishResult>>("finishResult")
  }

  val index: Int by IndexAttr

  val availableIndices: List<Int> by AvailableIndicesAttr

  val snippetIds: List<UID> by SnippetIdsAttr

  val mainSnippetId: UID by MainSnippetIdAttr

  val variables: List<VariableInformation>? by VariablesAttr

  val choices: Map<Int, List<String>> by ChoicesAttr

  val sideEffectsFlow: MutableSharedFlow<SnippetSideEffectEvent> by SideEffectsFlowAttr

  val ownChange: Boolean by OwnChangeAttr

  val finalOffsetWhenSnippetDies: CapturedOffset? by FinalOffsetWhenSnippetDiesAttr

  val ignoredLines: IgnoredLinesForTrimProviderEntity
    by IgnoredLinesAttr

  val finishResult: CompletableDeferred<SnippetFinishResult>
    by FinishResultAttr

  override val editorKey: EditorComponentKey<DocumentComponent>
    get() = SnippetComponentEntity

  override fun onRetract(): RetractableEntity.Callback {
    // Read now, while the entity is still present; the callback keeps only this captured deferred.
    val snippetFinishResult = finishResult
    return RetractableEntity.Callback {
      // A normal finish has already completed the deferred, so FAILURE and the error log happen
      // only on an unexpected retraction.
      if (!snippetFinishResult.isCompleted) {
        snippetFinishResult.complete(SnippetFinishResult.FAILURE)
        snippetLogger.error("Snippet was finished unexpectedly")
      }
    }
  }

  override fun asComponent(changeScope: ChangeScope): DocumentComponent {
    val documentComponent = super<DocumentMarkupEntity>.asComponent(changeScope)
    // Delegation yields a new object that behaves exactly like the markup component.
    return object : DocumentComponent by documentComponent {}
  }

  fun shutdown(scope: CoroutineScope) {
    saga(scope, this) {
      snippetLogger.trace { "Snippet is being shut down" }
      // Repeats the shutdown event every 10 ms for as long as the saga runs.
      while (true) {
        // tryEmit never suspends; an emission that does not fit is dropped, and the next pass of
        // the loop sends it again.
        sideEffectsFlow.tryEmit(SnippetSideEffectEvent.Shutdown)
        delay(10)
      }
    }
  }

  // True when every placeholder interval has zero length.
  internal fun allSnippetsAreEmpty(): Boolean =
    intervals!!
      .query(0, Long.MAX_VALUE)
      .filter { it.data is PlaceholderData }
      .all { it.from == it.to }

  // True when at least one caret is not inside any placeholder.
  internal fun hasCaretOutsideOfPlaceholder(): Boolean =
    editor.multiCaret.carets.any { caret ->
      intervals!!
        .query(caret.offset, caret.offset)
        .filter { it.data is PlaceholderData }
        .toList()
        .isEmpty()
    }

  /**
   * Collects the placeholder indices under all carets. For example, two carets inside placeholder
   * 2 give {2}, so the index becomes 2 and the result is true. Carets in placeholders 1 and 3 give
   * {1, 3} and return false.
   */
  internal fun successfullyUpdatedIndexFromIntervals(changeScope: ChangeScope): Boolean {
    val placeholderIndices = editor.multiCaret.carets
      .flatMap { caret ->
        intervals!!
          .query(caret.offset, caret.offset)
          .mapNotNull { it.data as? PlaceholderData }
      }
      .map { it.placeholderIndex }
      .toSet()

    // An empty set also counts here, which happens when every caret lies outside all placeholders.
    val notActivePlaceholdersPresent = placeholderIndices.size != 1

    return if (notActivePlaceholdersPresent) false
    else {
      val newIndex = placeholderIndices.first()
      with(changeScope) {
        this@SnippetComponentEntity[IndexAttr] = newIndex
      }
      sideEffectsFlow.tryEmit(SnippetSideEffectEvent.NavigatedIntoPlaceholder(newIndex))

      // False when the active placeholder is 0, even though the index and the event have already
      // been updated.
      index != 0
    }
  }
}
