/*
 * Links one completion session to the item currently selected in it. The session is a required
 * reference and the item is an optional transient attribute. The `flow()` extension below reads
 * both through a query, so collectors see the current triple again at each change.
 */
package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.flow.Flow

data class CompletionSessionSelectedItemObserver(
  override val eid: EID,
) : Entity {
  val completionSession: CompletionSessionEntity by completionSessionAttr
  val selectedItem: AdjustedCompletionItem? by selectedItemAttr

  companion object : EntityType<CompletionSessionSelectedItemObserver>(CompletionSessionSelectedItemObserver::class, ::CompletionSessionSelectedItemObserver) {
    /**
     * CASCADE_DELETE_BY deletes this observer when the referenced session is deleted.
     */
    val completionSessionAttr = requiredRef<CompletionSessionEntity>("completionSession", RefFlags.CASCADE_DELETE_BY)
    /**
     * Null while no item is selected.
     */
    val selectedItemAttr = optionalTransient<AdjustedCompletionItem>("selectedItem")
  }
}

/** The observed session, whether it shows documentation, and its selected item, at each change. */
fun CompletionSessionSelectedItemObserver.flow(): Flow<Triple<CompletionSessionEntity, Boolean, AdjustedCompletionItem?>> =
  queryAsFlow { Triple(completionSession, completionSession.showDocumentation, selectedItem) }
