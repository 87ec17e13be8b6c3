package fleet.frontend.code.snippets

import noria.model.ActionId

/** The actions of the snippet popup. */
enum class SnippetPopupActionIds(id: String) {
  InsertSelected("snippet-popup/insert-selected"),
  Cancel("snippet-popup/cancel"),
  ;

  val id = ActionId(id)
}
