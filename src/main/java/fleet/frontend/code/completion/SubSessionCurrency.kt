package fleet.frontend.code.completion

import com.jetbrains.rhizomedb.exists

/**
 * Returns true if the [subSession] is considered to be "current" for the [completionSession].
 *
 * This is so when both entities exist and the [CompletionSessionEntity.subSession] of the [completionSession]
 * is the provided [subSession].
 */
internal fun isSubSessionCurrent(
  completionSession: CompletionSessionEntity,
  subSession: CompletionSubSession
): Boolean = completionSession.exists() && subSession.exists() && completionSession.subSession == subSession
