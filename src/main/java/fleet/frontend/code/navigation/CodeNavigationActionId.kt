/*
 * Each value pairs one code navigation action with the ActionId string it is known by; `id` is
 * what registration and lookup use, and the entries give the whole set.
 */
package fleet.frontend.code.navigation

import noria.model.ActionId

/** The navigation actions that navigationActions registers. */
enum class CodeNavigationActionId(val id: ActionId) {
  GoToDefinition(ActionId("editor/go-to-definition")),
  GoToDefinitionWithClick(ActionId("editor/go-to-definition-with-click")),
  FindUsages(ActionId("editor/find-usages")),
  GoToTypeDefinition(ActionId("editor/go-to-type-definition")),
  GoToSuper(ActionId("editor/go-to-super")),
  GoToImplementations(ActionId("editor/go-to-implementations")),
}
