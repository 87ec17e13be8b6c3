/*
 * The ids of the actions that a chooser popup offers while it is shown: move to the next or the
 * previous item, and apply the one shown.
 */
package fleet.frontend.code.extract

import noria.model.ActionId

object ChooserPopupActionIds {
  val selectNextOccurrence = ActionId("chooser-popup/select-next-occurrence")
  val selectPreviousOccurrence = ActionId("chooser-popup/select-previous-occurrence")
  val apply = ActionId("chooser-popup/apply")
}
