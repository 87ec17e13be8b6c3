/*
 * Clears all parameter-info popup state for an editor in one change.
 */
package fleet.frontend.code.parameter

import fleet.common.document.EditorEntity
import fleet.kernel.change

internal suspend fun clearParameterInfoStates(editor: EditorEntity) {
  change(DeleteParameterInfoStates(editor))
}
