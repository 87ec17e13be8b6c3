/*
 * Derives a Unit data value that exists only while the weighted editor shows no inline completion
 * (no speculative edits, the ghost text, in the focus data), so actions can require that none is shown.
 */
package fleet.frontend.code.inlineCompletion

import fleet.frontend.actions.FleetDataKeys
import noria.model.ActionContext
import noria.model.DerivedDataKey
import noria.model.FocusDataKey

object NoInlineCompletionShownDataKey : DerivedDataKey<Unit>() {
  override val identifier: String
    get() = "NoInlineCompletionShownDataKey"

  override fun getAllWeighted(map: Map<FocusDataKey<*, *>, fleet.util.bifurcan.List<ActionContext.Data<Any>>>): List<ActionContext.Data<Unit>> {
    val (_, index, weight) = FleetDataKeys.editorEntity.getWeighted(map) ?: return emptyList()
    return when (FleetDataKeys.speculativeEdits.getWeighted(map)) {
      null -> listOf(ActionContext.Data(Unit, index, weight + 1))
      else -> emptyList()
    }
  }
}
