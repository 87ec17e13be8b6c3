/*
 * Builds the ML sorting view of an adjusted item from its uid, insert text, features, prefix
 * length and matcher.
 */
@file:JvmName("AdjustedCompletionItemKt")

package fleet.frontend.code.completion

import fleet.frontend.code.completion.sorting.CompletionItemMLView
import fleet.frontend.code.completion.ui.textToInsert

fun AdjustedCompletionItem.toMLView(): CompletionItemMLView {
  return CompletionItemMLView(
    item.uid,
    prefixLength,
    item.textToInsert(),
    matcher,
    item.mlFeatures
  )
}
