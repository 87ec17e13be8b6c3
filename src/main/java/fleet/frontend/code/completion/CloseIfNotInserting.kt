/*
 * A change callback that closes the completion session, but only while the session still exists
 * and its sub-session is not inserting.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

internal class CloseIfNotInserting(val dbCompletion: CompletionSessionEntity) : (ChangeScope) -> Unit {
  override fun invoke(scope: ChangeScope) {
    if (dbCompletion.exists() && !dbCompletion.assertiveSubSession().inserting) {
      dbCompletion.close(scope)
    }
  }
}
