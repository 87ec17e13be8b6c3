/*
 * Stand-in for the host's reactive queries (fleet.kernel.rete): a query is read again at each new
 * database version; its matches are the values it gives there. Reads of deleted entities match
 * nothing.
 */
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.asOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch

/** A query: [matches] gives its matches in the version being read. */
class Query<T> internal constructor(internal val matches: () -> List<T>)

/** The query whose one match is the value of [body]. */
fun <T> query(body: () -> T): Query<T> = Query { listOf(body()) }

fun <T> Query<T>.filter(predicate: (T) -> Boolean): Query<T> = Query { matches().filter(predicate) }

/** The matches at each new version, when they change. */
internal fun <T> Query<T>.versions(): Flow<List<T>> =
  DbHolder.current.map { db ->
    asOf(db) {
      try { matches() } catch (e: EntityDoesNotExistException) { emptyList() }
    }
  }.distinctUntilChanged()

/** Suspends until a match satisfies [predicate], and gives it. */
suspend fun <T> Query<T>.first(predicate: (T) -> Boolean): T =
  versions().first { matches -> matches.any(predicate) }.first(predicate)

/** Runs [body] for each match from when it appears; its coroutine is cancelled when the match goes. */
suspend fun <T> Query<T>.collect(body: suspend (CoroutineScope, T) -> Unit): Unit = coroutineScope {
  val running = HashMap<T, Job>()
  versions().collect { current ->
    (running.keys - current.toSet()).forEach { running.remove(it)?.cancel() }
    for (match in current) if (match !in running) running[match] = launch { body(this, match) }
  }
}

/** One match of a query. */
class Match<T>(val value: T)

/** Each match from the version where it appears. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> =
  versions().transform { matches -> matches.forEach { emit(Match(it)) } }
