/*
 * Database change that stores the given popup place on the completion session entity and skips the
 * write once that entity no longer exists.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists
import noria.model.PopupPlace

internal class PopupPlaceChange(val dbCompletion: CompletionSessionEntity, val place: PopupPlace) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    if (dbCompletion.exists()) {
      scope.set(dbCompletion, CompletionSessionEntity.PopupPlaceAttr, place)
    }
  }
}
