/*
 * Pairs one completion item and its list index with the file paths currently open in editors.
 */
package fleet.frontend.code.completion.sorting

import fleet.api.ProtocolPath
import fleet.common.document.EditorEntity
import fleet.common.document.getLocationFileAddress

internal class DbBoundCompletionItemAndEnvironment(
  override val item: CompletionItemMLView,
  override val index: Int,
) : CompletionItemAndEnvironment {
  /**
   * Recomputed from all editor entities on every read; editors whose document has no file address
   * are skipped, and repeated paths collapse in the set.
   */
  override val currentlyOpenedFiles: Set<ProtocolPath>
    get() = EditorEntity.all().mapNotNull { editorEntity -> editorEntity.document.getLocationFileAddress()?.path }.toSet()
}
