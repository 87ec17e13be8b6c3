/*
 * Stand-in for the host's reactive queries (fleet.kernel.rete): a query is read again at each new
 * database version; its matches are the values it gives there. Reads of deleted entities match
 * nothing.
 */
package fleet.kernel.rete

import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.EntityDoesNotExistException
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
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

/** The value of [body] for [element], or [skip] where it reads a deleted entity. */
private inline fun <T, R> readOr(element: T, skip: R, body: (T) -> R): R =
  try { body(element) } catch (e: EntityDoesNotExistException) { skip }

private object Skipped

/** The query whose matches are the entities of [type]. */
fun <E : com.jetbrains.rhizomedb.Entity> each(type: com.jetbrains.rhizomedb.EntityType<E>): Query<E> = Query { type.all() }

/** The query whose match is this entity while it exists. */
fun <E : com.jetbrains.rhizomedb.Entity> E.asQuery(): Query<E> = Query { if (exists(this)) listOf(this) else emptyList() }

/** The query whose match is the value of [body], where it is not null. */
fun <T : Any> queryNotNull(body: () -> T?): Query<T> = Query { listOfNotNull(body()) }

@Suppress("UNCHECKED_CAST")
fun <T, R> Query<T>.map(f: (T) -> R): Query<R> = Query { matches().map { readOr<T, Any?>(it, Skipped, f) }.filter { it !== Skipped } as List<R> }

fun <T, R : Any> Query<T>.mapNotNull(f: (T) -> R?): Query<R> = Query { matches().mapNotNull { readOr(it, null, f) } }

fun <T : Any> Query<T?>.filterNotNull(): Query<T> = Query { matches().filterNotNull() }

/** Runs [body] for each match from when it appears; its coroutine is cancelled when the match goes. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = collect { scope, match -> scope.body(match) }

/** A match of a query, as it appears. */
class Match<out T>(val value: T) {
  override fun toString(): String = "Match($value)"
}

/** Each match as it appears, in the version where it appears. */
fun <T> Query<T>.matchesFlow(): Flow<Match<T>> = kotlinx.coroutines.flow.flow {
  var previous = emptySet<T>()
  versions().collect { current ->
    for (match in current) if (match !in previous) emit(Match(match))
    previous = current.toSet()
  }
}

/** Runs [body] for each match that the flow gives, in turn. */
suspend fun <T> Flow<Match<T>>.collectMatches(body: suspend (T) -> Unit) {
  collect { body(it.value) }
}
