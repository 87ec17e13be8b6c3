/*
 * Stores an `MLSorterContext` as a rhizomedb entity tied to its completion session, so the context
 * can be found from the session.
 */
package fleet.frontend.code.completion.sorting

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.frontend.code.completion.CompletionSessionEntity

internal data class MLSortingContextHolder(override val eid: Int) : Entity {
  val context: MLSorterContext by ContextAttr

  val completionSession: CompletionSessionEntity by CompletionSessionAttr

  companion object : EntityType<MLSortingContextHolder>(MLSortingContextHolder::class, ::MLSortingContextHolder) {
    /**
     * A transient attribute holds the live in-memory context object.
     */
    val ContextAttr = requiredTransient<MLSorterContext>("context")
    /**
     * `UNIQUE` allows at most one holder per session; `CASCADE_DELETE_BY` removes the holder when
     * its session entity is deleted.
     */
    val CompletionSessionAttr = requiredRef<CompletionSessionEntity>("completionSession",
                                                                     RefFlags.UNIQUE,
                                                                     RefFlags.CASCADE_DELETE_BY)

  }
}
