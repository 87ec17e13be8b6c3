package fleet.frontend.code.navigation

import noria.model.DataKey

object CodeNavigationDataKeys {
  /** The code vision (its id and index) that a search was started from: the results show there. */
  val codeVisionIdKey: DataKey<Pair<Long, Int>> = DataKey("codeVisionId")
}
