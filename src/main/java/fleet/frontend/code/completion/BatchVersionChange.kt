/*
 * A change that records a finished batch's last edit id as the sub-session's batch version when
 * run in a change scope.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.ChangeScope
import fleet.protocol.code.completion.CompletionMetadata

internal class BatchVersionChange(private val subSession: CompletionSubSession, private val batchFinished: CompletionMetadata.BatchFinished) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope): Unit = with(changeScope) {
    subSession.batchVersion = batchFinished.lastEditId
  }
}
