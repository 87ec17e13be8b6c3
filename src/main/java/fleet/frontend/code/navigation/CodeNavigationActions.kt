/*
 * Registers this plugin's code navigation actions and provides a helper that lists precomputed
 * symbols through the places view. The inline Go to Definition action declares its data keys up
 * front. Its callback then launches a coroutine that resolves an offset and hands showPlaces a
 * lookup lambda, which queries the places service for the current user. The other actions delegate
 * to builders that receive the same pluginScope.
 */
package fleet.frontend.code.navigation

import fleet.frontend.actions.FleetDataKeys
import fleet.frontend.actions.actions
import fleet.frontend.actions.editorEntity
import fleet.frontend.editor.asEditor
import fleet.frontend.places.showPlaces
import fleet.frontend.ui.places.PlacesActionId
import fleet.frontend.user.currentUser
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.kernel.ref
import fleet.protocol.code.navigation.SymbolDefinition
import kotlinx.coroutines.launch
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.model.components.editor.EditorDataKeys
import noria.ui.components.editor.targetOffsetOrPrimaryCaret

fun ContributionScope.navigationActions(pluginScope: PluginScope) {
  actions {
    action(CodeNavigationActionId.GoToDefinition.id, "Go to Definition") {
      shortcut(CommonTrigger.GoToDefinition)

      val placesServiceEntity = required(PlacesDataKeys.placesServiceEntityKey)
      val editorEntity = required(FleetDataKeys.lastEditorEntity)
      // Optional, so the action still runs without a target offset; the callback then falls back
      // to the editor's primary caret.
      val targetOffset = optional(EditorDataKeys.targetOffset)
      callback {
        coroutineScope.launch {
          // The offset is captured once, when the coroutine starts, so the lookup uses that
          // position even if the caret moves later.
          val offsetAsOfStart = targetOffsetOrPrimaryCaret(getValue(targetOffset), getValue(editorEntity).asEditor(false))
          showPlaces(pluginScope, getValue(editorEntity), offsetAsOfStart) { documentLocation ->
            getValue(placesServiceEntity).api.findDefinition(documentLocation, ref(currentUser())).deref()
          }
        }
      }
    }

    action(CodeNavigationActionId.GoToDefinitionWithClick.id, "Go to Definition", DefinitionActionBuilder(pluginScope))
    action(CodeNavigationActionId.FindUsages.id, "Find Usages", FindUsagesAction(pluginScope))
    action(CodeNavigationActionId.GoToTypeDefinition.id, "Go to Type Definition", GoToTypeDefinitionAction(pluginScope))
    action(CodeNavigationActionId.GoToSuper.id, "Go to Super", GoToSuperAction(pluginScope))
    action(CodeNavigationActionId.GoToImplementations.id, "Go to Implementations", GoToImplementationsAction(pluginScope))
    action(PlacesActionId.changeSearchScope, "Change Search Scope", SearchScopeAction)
  }
}


suspend fun performGotoPrecomputedSymbols(
  pluginScope: PluginScope,
  ctx: ActionContext,
  title: String,
  symbols: List<SymbolDefinition>,
) {
  // Both non-null assertions throw if the context lacks the places service or an editor, so
  // callers must supply them.
  val placesApi = ctx[PlacesDataKeys.placesServiceEntityKey]?.api!!
  val editorEntity = ctx.editorEntity!!

  // Unlike the inline action, this also passes the code vision id from the context, which may be
  // null.
  showPlaces(pluginScope,
             editorEntity, ctx.targetOffsetOrPrimaryCaret(editorEntity.asEditor(false)),
             ctx[CodeNavigationDataKeys.codeVisionIdKey]) { documentLocation ->
    placesApi.findPrecomputedSymbols(documentLocation, title, symbols, ref(currentUser())).deref()
  }
}
