/*
 * Defines the extract variable, extract method and inline editor actions and contributes them
 * together. Each action requires an editor entity from the data context and binds a common trigger
 * as its shortcut. It then hands its dynamic part to smartModeDynamic, built from that editor
 * entity and the plugin scope. All three actions share the one PluginScope passed in.
 */
package fleet.frontend.code.extract

import fleet.frontend.actions.actions
import fleet.frontend.actions.FleetDataKeys
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.frontend.api.smartModeDynamic
import noria.model.Action
import noria.model.ActionId
import noria.model.buildAction
import noria.model.CommonTrigger

fun extractVariableAction(pluginScope: PluginScope): Action = buildAction(ActionId("editor/extract-variable"), "Extract Variable") {
  val editorEntity = required(FleetDataKeys.editorEntity)
  shortcut(CommonTrigger.ExtractVariable)
  smartModeDynamic(extractVariableDynamic(editorEntity, pluginScope))
}

fun extractFunctionAction(pluginScope: PluginScope): Action = buildAction(ActionId("editor/extract-method"), "Extract Method") {
  val editorEntity = required(FleetDataKeys.editorEntity)
  shortcut(CommonTrigger.ExtractFunction)
  smartModeDynamic(extractFunctionDynamic(editorEntity, pluginScope))
}

fun inlineAction(pluginScope: PluginScope): Action = buildAction(ActionId("editor/inline"), "Inline") {
  val editorEntity = required(FleetDataKeys.editorEntity)
  shortcut(CommonTrigger.Inline)
  smartModeDynamic(inlineDynamic(editorEntity, pluginScope))
}

/**
 * Each call builds fresh action instances from the given plugin scope and registers all three in a
 * single actions call.
 */
fun ContributionScope.extractVariableExtensions(pluginScope: PluginScope) {
  actions(extractVariableAction(pluginScope),
          extractFunctionAction(pluginScope),
          inlineAction(pluginScope))
}
