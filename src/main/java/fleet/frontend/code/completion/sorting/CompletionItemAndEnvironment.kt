/*
 * Input to item feature providers: an item, its index, and the open files.
 */
package fleet.frontend.code.completion.sorting

import fleet.api.ProtocolPath

interface CompletionItemAndEnvironment {
  val item: CompletionItemMLView
  val index: Int
  val currentlyOpenedFiles: Set<ProtocolPath>
}
