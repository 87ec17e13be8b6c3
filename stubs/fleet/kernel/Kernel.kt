/*
 * Stand-in for the host's kernel (fleet.kernel): transactions on one dispatcher, sagas bound to
 * entities (cancelled when one of them is deleted), and reads that wait for a new version.
 */
package fleet.kernel

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.DB
import com.jetbrains.rhizomedb.DbHolder
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.asOf
import com.jetbrains.rhizomedb.exists
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.awaitCancellation
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.Executors
import java.util.concurrent.CancellationException as JCancellation

/** The thread on which every transaction runs, one at a time. */
val kernelDispatcher: kotlinx.coroutines.CoroutineDispatcher = WorkDispatcher(Executors.newSingleThreadExecutor { r -> Thread(r, "kernel").apply { isDaemon = true } }.asCoroutineDispatcher())

suspend fun <T> change(block: ChangeScope.() -> T): T = withContext(kernelDispatcher) { ChangeScope.transact(block) }

/** The host's shared changes are written to the same database here. */
suspend fun <T> shared(block: ChangeScope.() -> T): T = change(block)

/** A change of the shared part of the database: here the same database. */
typealias SharedChangeScope = ChangeScope

/** Runs [block] as the shared part of this change. */
fun <T> ChangeScope.shared(block: SharedChangeScope.() -> T): T = block()

class Transactor

val Transactor.lastKnownDb: DB get() = DbHolder.current.value

/** The current version of the database. */
fun db(): DB = com.jetbrains.rhizomedb.currentDb()

/** When the version was made: versions count up. */
val DB.timestamp: Long get() = version

private val theTransactor = Transactor()
fun transactor(): Transactor = theTransactor

/** Waits for the next versions until [block] gives a value, or [timeoutMs] runs out. */
suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeoutMs: Long, block: () -> T?): T? =
  withTimeoutOrNull(timeoutMs) {
    DbHolder.current.first { db -> asOf(db) { block() } != null }.let { db -> asOf(db) { block() } }
  }

class EntityDeletedException(entity: Entity) : JCancellation("entity $entity was deleted")

/**
 * Runs [body] while the entities exist: when one of them is deleted, the body is cancelled and
 * the call throws a CancellationException (also where the body read one of them after it went).
 */
suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T = coroutineScope {
  val watched = this.coroutineContext[Job]!!
  val watcher = launch {
    val db = DbHolder.current.first { db -> asOf(db) { entities.any { !it.exists() } } }
    val gone = asOf(db) { entities.first { !it.exists() } }
    watched.cancel(EntityDeletedException(gone))
  }
  try {
    body()
  } catch (e: com.jetbrains.rhizomedb.EntityDoesNotExistException) {
    // a read of an entity that went before the watcher saw it go: the body is cancelled as it would have been
    entities.firstOrNull { !it.exists() }?.let { gone -> throw EntityDeletedException(gone) }
    throw e
  } finally {
    watcher.cancel()
  }
}

/** Launches [body] on this scope, bound to the entities; launched in a change, it starts once the change is made. */
fun CoroutineScope.saga(vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job {
  val inChange = com.jetbrains.rhizomedb.DbHolder.changeScope.get() != null
  return launch {
    if (inChange) synchronized(com.jetbrains.rhizomedb.DbHolder) {}
    withEntities(*entities) { body() }
  }
}

/** Launches [body] on this scope, bound to [entity]. */
@JvmName("sagaBoundTo")
fun CoroutineScope.saga(entity: Entity, body: suspend CoroutineScope.() -> Unit): Job = saga(*arrayOf(entity), body = body)

@JvmName("sagaOn")
fun saga(scope: CoroutineScope, vararg entities: Entity, body: suspend CoroutineScope.() -> Unit): Job =
  scope.saga(*entities, body = body)

private object NoValue

/** The value of [body] at each new version, when it changes; a version where it reads a deleted entity gives none. */
@Suppress("UNCHECKED_CAST")
fun <T> queryAsFlow(body: () -> T): Flow<T> =
  DbHolder.current.map { db -> asOf(db) { try { body() } catch (e: com.jetbrains.rhizomedb.EntityDoesNotExistException) { NoValue } } }
    .filter { it !== NoValue }.map { it as T }.distinctUntilChanged()

/** Suspends until [body] holds; a read of a deleted entity does not hold. */
suspend fun waitFor(body: () -> Boolean) {
  DbHolder.current.first { db -> asOf(db) { try { body() } catch (e: com.jetbrains.rhizomedb.EntityDoesNotExistException) { false } } }
}

/** Runs [body] for each entity of the type, from when it appears until it is deleted. */
suspend fun <E : Entity> EntityType<E>.launchOnEachEntity(body: suspend CoroutineScope.(E) -> Unit): Nothing = coroutineScope {
  val seen = HashSet<E>()
  DbHolder.current.collect { db ->
    for (e in asOf(db) { all() }) if (seen.add(e)) launch { withEntities(e) { body(e) } }
  }
  awaitCancellation()
}

@JvmName("launchOnEachEntityOf")
suspend fun <E : Entity> launchOnEachEntity(type: EntityType<E>, body: suspend CoroutineScope.(E) -> Unit): Nothing =
  type.launchOnEachEntity(body)

/** A reference to an entity that can cross to another process (here: the backend) and back. */
class Ref<E : Entity>(val eid: com.jetbrains.rhizomedb.EID) {
  @Suppress("UNCHECKED_CAST")
  fun deref(): E = com.jetbrains.rhizomedb.entity(eid) as E? ?: throw com.jetbrains.rhizomedb.EntityDoesNotExistException("entity $eid does not exist")
}

fun <E : Entity> ref(entity: E): Ref<E> = Ref(entity.eid)

@JvmName("refOf")
fun <E : Entity> E.ref(): Ref<E> = Ref(eid)

/** Whether the entity stands in the database that the frontend shares with the backend: here there is one database, so every existing entity does. */
val Entity.isShared: Boolean @JvmName("isSharedEntity") get() = exists()

/** Entities kept in a storage across restarts of the frontend; [Durable.storageKeyAttr] names the storage. */
interface Durable : Entity {
  companion object : com.jetbrains.rhizomedb.Mixin<Durable>(Durable::class) {
    val storageKeyAttr = requiredTransient<fleet.frontend.core.StorageKey>("storageKey")
  }
}

/** An entity type whose entities are durable, in their stored form number [version]. */
abstract class DurableEntityType<E : Entity>(kClass: kotlin.reflect.KClass<E>, val version: Int, constructor: (com.jetbrains.rhizomedb.EID) -> E) :
  EntityType<E>(kClass, constructor, Durable)
