package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

data class CompletionSessionSelectedItemObserver(
  override val eid: EID,
) : Entity {
  val completionSession: CompletionSessionEntity by completionSessionAttr
  val selectedItem: AdjustedCompletionItem? by selectedItemAttr

  companion object : EntityType<CompletionSessionSelectedItemObserver>(CompletionSessionSelectedItemObserver::class, ::CompletionSessionSelectedItemObserver) {
    val completionSessionAttr = requiredRef<CompletionSessionEntity>("completionSession", RefFlags.CASCADE_DELETE_BY)
    val selectedItemAttr = optionalTransient<AdjustedCompletionItem>("selectedItem")
  }
}
