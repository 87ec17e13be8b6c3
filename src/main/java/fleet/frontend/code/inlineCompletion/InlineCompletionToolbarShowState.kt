/*
 * Stores how many times the inline completion toolbar was shown, serialized as JSON under one
 * local storage key.
 */
package fleet.frontend.code.inlineCompletion

import fleet.dock.api.LocalStorageKey
import fleet.dock.connectors.localStorage.JsonKey

import kotlinx.serialization.Serializable

@Serializable
internal data class InlineCompletionToolbarShowState(
  val showCount: Int,
) {
  companion object {
    /**
     * The key pairs a storage name and default string with this class's serializer.
     */
    private val Key =
      JsonKey(LocalStorageKey("inline-completion-toolbar-show-state/v2", "0"), serializer())
    internal const val MaxShowCount = 3

    val key: JsonKey<InlineCompletionToolbarShowState>
      get() = Key
  }
}
