/*
 * Takes the speculative edits from the action context and schedules, through the plugin scope, a
 * change that completes them as a line.
 */
package fleet.frontend.code.inlineCompletion

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.editor.SpeculativeEditsEntity
import fleet.kernel.plugins.PluginScope
import noria.model.PerformScope

internal class SpeculativeEditLinePerformHandler(private val pluginScope: PluginScope) : (PerformScope) -> Unit {
  override fun invoke(scope: PerformScope) {
    // The cast throws if the context value is null or not a SpeculativeEditsEntity.
    val speculativeEdits = scope.__internalActionContext[FleetDataKeys.speculativeEdits] as SpeculativeEditsEntity
    pluginScope.changeAsync(CompleteSpeculativeEditLineChange(speculativeEdits))
  }
}
