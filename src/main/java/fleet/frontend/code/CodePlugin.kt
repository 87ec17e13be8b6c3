/*
 * Wires the code-editing frontend into the plugin kernel: when the kernel loads the plugin, it
 * calls each feature's registration function in turn with the same contribution scope. Completion,
 * daemon, documentation, formatting, navigation, rename, snippet and parameter-info features all
 * get registered this way. The plugin also registers one usage-statistics event group for
 * completion sorting. The plugin itself keeps no state.
 */
package fleet.frontend.code

import fleet.common.fus.eventLogGroup
import fleet.dock.connectors.fus.FusApiKind
import fleet.frontend.code.completion.registerCompletionReporting
import fleet.frontend.code.completion.completionExtensions
import fleet.frontend.code.completion.completionWorkers
import fleet.frontend.code.completion.sorting.completionSortingEventGroup
import fleet.frontend.code.completion.ui.registerCompletionActionIds
import fleet.frontend.code.daemon.daemonActions
import fleet.frontend.code.daemon.daemonExtensions
import fleet.frontend.code.daemon.startDaemonWorker
import fleet.frontend.code.daemon.codeVision.ui.codeVisionInterlineExt
import fleet.frontend.code.daemon.inlayHint.inlayHintsExt
import fleet.frontend.code.daemon.inlayHint.suspendInlayExt
import fleet.frontend.code.daemon.ui.altEnterPopupView
import fleet.frontend.code.daemon.ui.altEnterSettingKeysExt
import fleet.frontend.code.daemon.ui.documentationPopupView
import fleet.frontend.code.daemon.ui.identifierUsagesPostlineExt
import fleet.frontend.code.daemon.ui.problemsViewEntrypoint
import fleet.frontend.code.daemon.ui.registerAltEnterActionIds
import fleet.frontend.code.documentation.documentationExtensions
import fleet.frontend.code.elementInfo.elementInfoExtensions
import fleet.frontend.code.extract.registerRenderingFunction
import fleet.frontend.code.extract.extractVariableExtensions
import fleet.frontend.code.formatter.api.formatterExtensions
import fleet.frontend.code.formatter.api.registerOnTheFlyFormattingExtensions
import fleet.frontend.code.highlighting.installGlobalPlaceholderHighlighterMachinery
import fleet.frontend.code.inlineCompletion.inlineCompletionExt
import fleet.frontend.code.navigation.navigationActions
import fleet.frontend.code.parameter.parameterInfoExtensions
import fleet.frontend.code.parameter.parameterInfoPopupView
import fleet.frontend.code.rename.registerRenameActionIds
import fleet.frontend.code.rename.renameExtensions
import fleet.frontend.code.rename.ui.renameUIExt
import fleet.frontend.code.snippets.registerSnippetPopupActionIds
import fleet.frontend.code.snippets.snippetsPopupView
import fleet.frontend.code.snippets.snippetsActions
import fleet.frontend.code.snippets.emptyPlaceholderUIExt
import fleet.frontend.code.symbols.gotoSymbol
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

/**
 * The Unit type argument means this plugin exposes no API value to other plugins through its key.
 */
class CodePlugin : Plugin<Unit> {
  /**
   * The companion object is the plugin's key, so every instance of the class answers with the same
   * key object.
   */
  companion object : Plugin.Key<Unit>

  /**
   * Points back at the companion object, so lookups by CodePlugin and by an instance's key resolve
   * to one identity.
   */
  override val key: Plugin.Key<Unit> = CodePlugin

  /**
   * Runs with ContributionScope as receiver, so each bare call below is an extension invoked on
   * that scope. Only the calls that also need the plugin's lifetime scope get pluginScope passed
   * explicitly.
   */
  override fun ContributionScope.load(pluginScope: PluginScope) {
    altEnterPopupView()
    altEnterSettingKeysExt()
    codeVisionInterlineExt()
    inlayHintsExt()
    suspendInlayExt()
    completionExtensions(pluginScope)
    completionWorkers(pluginScope)
    inlineCompletionExt(pluginScope)
    daemonActions()
    daemonExtensions()
    documentationExtensions()
    documentationPopupView()
    elementInfoExtensions()
    emptyPlaceholderUIExt()
    extractVariableExtensions(pluginScope)
    formatterExtensions(pluginScope)
    gotoSymbol()
    identifierUsagesPostlineExt()
    installGlobalPlaceholderHighlighterMachinery()
    navigationActions(pluginScope)
    parameterInfoExtensions()
    parameterInfoPopupView()
    problemsViewEntrypoint()
    registerAltEnterActionIds()
    registerCompletionActionIds()
    registerCompletionReporting()
    registerOnTheFlyFormattingExtensions()
    registerRenameActionIds()
    registerRenderingFunction()
    registerSnippetPopupActionIds()
    renameExtensions(pluginScope)
    renameUIExt()
    snippetsActions()
    snippetsPopupView()
    startDaemonWorker(pluginScope)

    // The group is passed as a lambda, so completionSortingEventGroup is read only when
    // eventLogGroup invokes it, not at this call. It is registered under FusApiKind.Main.
    eventLogGroup({ completionSortingEventGroup }, FusApiKind.Main)
  }

}
