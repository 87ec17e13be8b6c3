/*
 * Clears the fixes state before collecting, so no stale list shows while the request runs. It then
 * publishes the new list and writes its size to the popup entity inside a kernel change.
 */
package fleet.frontend.code.daemon.ui

import andel.text.TextRange
import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.frontend.code.documentation.BaseDocEntity
import fleet.kernel.change
import fleet.protocol.code.daemon.DaemonApi
import fleet.util.EnumSet

// Reloads the error and inspection fixes at the offset and stores their count on the popup entity.
internal suspend fun loadFixesForPopup(
  fixes: MutableState<List<DaemonFix>?>,
  editor: EditorEntity,
  offset: Long,
  popupEntity: BaseDocEntity,
) {
  fixes.value = null
  // The range is empty, starting and ending at the offset. The bitmask sets only the ErrorFix and
  // InspectionFix ordinal bits, so just those two fix types are requested.
  val newFixes = collectFixes(
    editor = editor, cancelOnEdit = true,
    range = TextRange(offset, offset),
    quickFixTypes = EnumSet(
      1uL shl DaemonApi.QuickFixType.ErrorFix.ordinal or (1uL shl DaemonApi.QuickFixType.InspectionFix.ordinal),
      DaemonApi.QuickFixType.entries
    )
  ).first
  fixes.value = newFixes
  change {
    set(popupEntity, BaseDocEntity.FixesCountAttr, newFixes.size)
  }
}
