/*
 * Opens the keymap view, filtered to the inline-completion complete action, in the window of the
 * action's context.
 */
package fleet.frontend.code.inlineCompletion

import fleet.frontend.actions.getWindowEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.navigation.ViewEntity
import fleet.frontend.navigation.navigate
import fleet.navigation.frontend.api.KeymapViewLocation
import fleet.navigation.frontend.api.keymapViewTypeId

import noria.model.ActionContext

/**
 * Returns the view that navigate shows, so callers can act on it.
 */
internal suspend fun navigateToInlineCompletionShortcuts(actionContext: ActionContext): ViewEntity<*> =
  navigate(
    keymapViewTypeId,
    KeymapViewLocation.Query("inline-completion/complete"),
    ShowOpts(where = getWindowEntity(actionContext)),
  )
