/*
 * Gives each inline completion action a fixed string id, wrapped as an ActionId.
 */
package fleet.frontend.code.inlineCompletion

import noria.model.ActionId

internal enum class SpeculativeTextActionIds(id: String) {
  Close("editor/inline-completion/close"),
  CompleteStatement("editor/inline-completion/complete-statement"),
  CompleteWord("editor/inline-completion/complete-word"),
  CompleteLine("editor/inline-completion/complete-line"),
  ;

  /**
   * Built once per constant from the constructor parameter, which is not kept as a property.
   */
  val id = ActionId(id)
}
