/*
 * Stand-in for the host's entity database (com.jetbrains.rhizomedb): immutable database versions
 * of entities with typed attributes (values, transients, references), lookups by attribute value,
 * unique indexes and cascading deletes. One global version is current; a change makes the next.
 */
package com.jetbrains.rhizomedb

import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.KSerializer
typealias EID = Int

interface Entity {
  val eid: EID
}

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }
enum class Indexing { INDEXED, UNIQUE }

open class Attribute<T>(
  val name: String,
  val isRef: Boolean,
  val required: Boolean,
  val unique: Boolean,
  val flags: Set<RefFlags> = emptySet(),
  val serializer: KSerializer<*>? = null,
  /** A reference to many entities: its value is a set. */
  val many: Boolean = false,
) {
  operator fun getValue(thisRef: Entity, property: KProperty<*>): T = thisRef[this]

  operator fun setValue(thisRef: Entity, property: KProperty<*>, value: T) {
    requireChangeScope().set(thisRef.eid, this, value)
  }

  override fun toString(): String = name
}

/** An attribute of entities of type [E]. */
open class EntityAttribute<E : Entity, T>(
  name: String, isRef: Boolean, required: Boolean, unique: Boolean,
  flags: Set<RefFlags> = emptySet(), serializer: KSerializer<*>? = null, many: Boolean = false,
) : Attribute<T>(name, isRef, required, unique, flags, serializer, many)

class EntityDoesNotExistException(msg: String) : RuntimeException(msg)

/** The attributes that an entity type or a mixin declares. */
open class Attributes<E : Entity>(val namespace: String) {
  /** A required value attribute of these entities. */
  inner class Required<T> internal constructor(name: String, isRef: Boolean, unique: Boolean, flags: Set<RefFlags>, serializer: KSerializer<*>?) :
    EntityAttribute<E, T>(name, isRef, true, unique, flags, serializer) {
    constructor(name: String, unique: Boolean, serializer: KSerializer<T>) : this(name, false, unique, emptySet(), serializer)
  }

  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null): Required<T> =
    Required("$namespace/$name", indexing == Indexing.UNIQUE, serializer)

  fun <T : Any> optionalValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null): EntityAttribute<E, T?> =
    EntityAttribute("$namespace/$name", false, false, indexing == Indexing.UNIQUE, serializer = serializer)

  fun <T> requiredTransient(name: String, indexing: Indexing? = null): EntityAttribute<E, T> =
    EntityAttribute("$namespace/$name", false, true, indexing == Indexing.UNIQUE)

  fun <T : Any> optionalTransient(name: String, indexing: Indexing? = null): EntityAttribute<E, T?> =
    EntityAttribute("$namespace/$name", false, false, indexing == Indexing.UNIQUE)

  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> =
    Required("$namespace/$name", true, RefFlags.UNIQUE in flags, flags.toSet(), null)

  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): EntityAttribute<E, T?> =
    EntityAttribute("$namespace/$name", true, false, RefFlags.UNIQUE in flags, flags.toSet())

  /** References to any number of entities (none when unset). */
  fun <T : Entity> manyRef(name: String, vararg flags: RefFlags): EntityAttribute<E, Set<T>> =
    EntityAttribute("$namespace/$name", true, false, RefFlags.UNIQUE in flags, flags.toSet(), many = true)
}

private val eids = AtomicInteger(1)
internal fun newEid(): EID = eids.getAndIncrement()

/** An entity type is itself an entity: it exists once registered. Its entities also have the mixins' attributes. */
abstract class EntityType<E : Entity>(val kClass: KClass<E>, val constructor: (EID) -> E, vararg val mixins: Mixin<*>) :
  Attributes<E>(kClass.qualifiedName ?: kClass.toString()), Entity {
  override val eid: EID = newEid()

  fun includes(mixin: Mixin<*>): Boolean = mixins.any { it === mixin || it.includes(mixin) }

  /** Every entity of this type in the current version. */
  fun all(): List<E> = currentDb().entitiesOf(this).map(constructor)

  fun single(): E = all().single()
  fun singleOrNull(): E? = all().singleOrNull()
}

/** One version of the database. */
class DB(
  val version: Long,
  internal val types: PersistentMap<EID, EntityType<*>>,
  internal val rows: PersistentMap<EID, PersistentMap<Attribute<*>, Any>>,
  internal val registered: PersistentMap<EID, EntityType<*>>,
) {
  fun exists(eid: EID): Boolean = eid in types || eid in registered
  fun get(eid: EID, attr: Attribute<*>): Any? = rows[eid]?.get(attr)
  fun typeOf(eid: EID): EntityType<*>? = types[eid]

  fun entitiesOf(type: EntityType<*>): List<EID> = types.entries.filter { it.value === type }.map { it.key }.sorted()

  fun lookup(attr: Attribute<*>, value: Any?): List<EID> =
    rows.entries.filter { it.value[attr] == value || (attr.many && value in (it.value[attr] as Set<*>? ?: emptySet<Any>())) }.map { it.key }.sorted()

  companion object {
    val empty = DB(0, persistentHashMapOf(), persistentHashMapOf(), persistentHashMapOf())
  }
}

/** What a change made: the version it left. */
class Change(val dbAfter: DB)

/** The versions: [current] is the latest, and it moves with each change. */
object DbHolder {
  val current: MutableStateFlow<DB> = MutableStateFlow(DB.empty)
  /** The current version's number as the UI reads it: a UI that reads the database composes again at the next version. */
  internal val observedVersion = androidx.compose.runtime.mutableLongStateOf(0L)
  internal val bound = ThreadLocal<DB?>()
  /** What runs at the end of each transaction, in it: the host's reactions to what the transaction changed. */
  val commitHooks: MutableList<ChangeScope.() -> Unit> = java.util.concurrent.CopyOnWriteArrayList()
  internal val changeScope = ThreadLocal<ChangeScope?>()
}

fun currentDb(): DB {
  DbHolder.observedVersion.longValue
  return DbHolder.changeScope.get()?.db ?: DbHolder.bound.get() ?: DbHolder.current.value
}

internal fun requireChangeScope(): ChangeScope =
  DbHolder.changeScope.get() ?: error("entities can be written only inside change { }")

/** Runs [block] reading the given version. */
fun <T> asOf(db: DB, block: () -> T): T {
  val before = DbHolder.bound.get()
  DbHolder.bound.set(db)
  try { return block() } finally { DbHolder.bound.set(before) }
}

fun Entity.exists(): Boolean = currentDb().exists(eid)

@JvmName("existsOf")
fun exists(entity: Entity): Boolean = entity.exists()

/** The entity, or null where it no longer exists. */
fun <E : Entity> E.takeIfExists(): E? = if (exists()) this else null

fun entity(eid: EID): Entity? {
  val db = currentDb()
  db.registered[eid]?.let { return it }
  return db.typeOf(eid)?.constructor?.invoke(eid)
}

/** The entity whose [attr] holds [value], or null. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entity(attr: EntityAttribute<E, T>, value: T): E? =
  currentDb().lookup(attr, value.refValue()).firstOrNull()?.let { entity(it) as E? }

@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> entities(attr: EntityAttribute<E, T>, value: T): Set<E> =
  currentDb().lookup(attr, value.refValue()).mapNotNull { entity(it) as E? }.toSet()

@JvmName("entityWith")
fun <E : Entity, T> EntityAttribute<E, T>.entity(value: T): E? = entity(this, value)

@JvmName("entitiesWith")
fun <E : Entity, T> EntityAttribute<E, T>.entities(value: T): Set<E> = entities(this, value)

/** An entity whose [attr] holds [value], where several may: the first. */
fun <E : Entity, T> entityOnNonUniqueAttribute(attr: EntityAttribute<E, T>, value: T): E? = entity(attr, value)

/** Every entity that holds [this] attribute, with its value. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, T> EntityAttribute<E, T>.all(): List<Pair<E, T>> {
  val db = currentDb()
  return db.rows.entries.filter { it.value.containsKey(this) }.sortedBy { it.key }
    .mapNotNull { (eid, _) -> (entity(eid) as E?)?.let { it to it[this] } }
}

/** An entity that does something when it is deleted: [onRetract] is read before, its callback runs after, in the same change. */
interface RetractableEntity : Entity {
  fun onRetract(): Callback? = null

  class Callback(val body: ChangeScope.() -> Unit)
}

internal fun Any?.refValue(): Any? = if (this is Entity) eid else if (this is Set<*> && any { it is Entity }) map { it.refValue() }.toSet() else this

class EntityBuilder<E : Entity>(internal val values: MutableMap<Attribute<*>, Any?> = LinkedHashMap()) {
  operator fun <T> set(attr: Attribute<T>, value: T) { values[attr] = value }
}

/** A transaction: it writes into its own version, which becomes current when the change ends. */
class ChangeScope internal constructor(var db: DB) {
  /** The version that the transaction started from. */
  val dbBefore: DB = db

  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder<E>) -> Unit = {}): E {
    val eid = newEid()
    db = DB(db.version, db.types.put(eid, type), db.rows.put(eid, persistentHashMapOf()), db.registered)
    val builder = EntityBuilder<E>()
    init(builder)
    builder.values.forEach { (attr, v) -> set(eid, attr, v) }
    return type.constructor(eid)
  }

  @JvmName("newOfType")
  fun <E : Entity> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit = {}): E = new(this, init)

  fun register(type: EntityType<*>) {
    db = DB(db.version, db.types, db.rows, db.registered.put(type.eid, type))
  }

  fun set(eid: EID, attr: Attribute<*>, value: Any?) {
    val row = db.rows[eid] ?: throw EntityDoesNotExistException("entity $eid does not exist")
    val stored = value.refValue()
    if (attr.unique && stored != null) {
      val other = db.lookup(attr, stored).firstOrNull { it != eid }
      require(other == null) { "${attr.name} = $value is already held by entity $other" }
    }
    db = DB(db.version, db.types, db.rows.put(eid, if (stored == null) row.remove(attr) else row.put(attr, stored)), db.registered)
  }

  operator fun <T> Entity.set(attr: Attribute<T>, value: T) = set(eid, attr, value)

  @JvmName("setOn")
  operator fun <T> set(entity: Entity, attr: Attribute<T>, value: T) = set(entity.eid, attr, value)

  /** Sets attributes of [entity]: inside [body], `Attr(value)` sets one. */
  operator fun <E : Entity> invoke(entity: E, body: EntityChange.() -> Unit) {
    EntityChange(this, entity).body()
  }

  class EntityChange internal constructor(private val scope: ChangeScope, private val entity: Entity) {
    operator fun <T> Attribute<T>.invoke(value: T) = scope.set(entity.eid, this, value)
  }

  /** Runs [block] as the shared part of this change: the shared database is this one. */
  fun <T> shared(block: ChangeScope.() -> T): T = block()

  /** The part of the database that new entities go to: this database has one. */
  val defaultPart: Int get() = 0

  /** Runs [body] creating its entities in [part]. */
  fun <T> withDefaultPart(part: Int, body: () -> T): T = body()

  @JvmName("deleteEntity")
  fun delete(entity: Entity) = deleteEid(entity.eid)

  @JvmName("deleteDeletable")
  fun delete(deletable: Deletable) = deletable.delete(this)

  /** Adds [value] to the entities that [attr] of [entity] references. */
  fun <E : Entity, T : Entity> add(entity: E, attr: EntityAttribute<E, Set<T>>, value: T) {
    val held = db.get(entity.eid, attr) as Set<*>? ?: emptySet<EID>()
    set(entity.eid, attr, held + value.eid)
  }

  /** Deletes the entity, the entities that it owns (CASCADE_DELETE) and those bound to it (CASCADE_DELETE_BY). */
  fun Entity.delete() = deleteEid(eid)


  private fun deleteEid(eid: EID) {
    val row = db.rows[eid] ?: return
    val callback = (entity(eid) as? RetractableEntity)?.onRetract()
    db = DB(db.version, db.types.remove(eid), db.rows.remove(eid), db.registered)
    row.forEach { (attr, v) -> if (attr.isRef && RefFlags.CASCADE_DELETE in attr.flags) (if (attr.many) (v as Set<*>).forEach { deleteEid(it as EID) } else deleteEid(v as EID)) }
    val bound = db.rows.entries.filter { (_, r) -> r.any { (attr, v) -> attr.isRef && (v == eid || (attr.many && eid in v as Set<*>)) } }
    for ((other, r) in bound) {
      if (r.any { (attr, v) -> attr.isRef && v == eid && (RefFlags.CASCADE_DELETE_BY in attr.flags || attr.required) }) deleteEid(other)
      else db.rows[other]?.let { rr ->
        val kept = rr.filterNot { (a, v) -> a.isRef && v == eid }.mapValues { (a, v) -> if (a.many) (v as Set<*>) - eid else v }
        db = DB(db.version, db.types, db.rows.put(other, kept.toPersistent()), db.registered)
      }
    }
    callback?.body?.invoke(this)
  }

  companion object {
    /** Runs [block] as one transaction on the current version and makes its result current. */
    fun <T> transact(block: ChangeScope.() -> T): T = synchronized(DbHolder) {
      val outer = DbHolder.changeScope.get()
      if (outer != null) return outer.block()
      val scope = ChangeScope(DbHolder.current.value)
      DbHolder.changeScope.set(scope)
      try {
        val result = scope.block()
        DbHolder.commitHooks.forEach { hook -> scope.hook() }
        DbHolder.current.value = scope.db.let { DB(it.version + 1, it.types, it.rows, it.registered) }
        DbHolder.observedVersion.longValue = DbHolder.current.value.version
        androidx.compose.runtime.snapshots.Snapshot.sendApplyNotifications()
        return result
      } finally {
        DbHolder.changeScope.set(outer)
      }
    }
  }
}

private fun <K, V> Map<K, V>.toPersistent(): PersistentMap<K, V> = persistentHashMapOf<K, V>().putAll(this)

/** A mixin declares attributes that entities of several types share; it may include other mixins. */
abstract class Mixin<E : Entity>(kClass: KClass<*>, vararg val parents: Mixin<*>) : Attributes<E>(kClass.qualifiedName ?: kClass.toString()) {
  fun includes(mixin: Mixin<*>): Boolean = parents.any { it === mixin || it.includes(mixin) }

  /** Every entity whose type includes this mixin. */
  @Suppress("UNCHECKED_CAST")
  fun all(): List<E> = currentDb().let { db ->
    db.types.entries.filter { it.value.includes(this) }.map { it.key }.sorted().map { db.typeOf(it)!!.constructor(it) as E }
  }
}

/** The value of [attr] on this entity in the current version. */
@Suppress("UNCHECKED_CAST")
operator fun <T> Entity.get(attr: Attribute<T>): T {
  val v = currentDb().get(eid, attr)
  if (attr.many) return (v as Set<*>? ?: emptySet<EID>()).mapNotNull { entity(it as EID) }.toSet() as T
  if (v != null && attr.isRef) return entity(v as EID) as T
  if (v == null && attr.required) throw EntityDoesNotExistException("$this.${attr.name} is not set")
  return v as T
}

/** The attributes that the entity holds in the current version, by name. */
fun Entity.attributeValues(): Map<String, Any> =
  currentDb().rows[eid]?.entries?.associate { (attr, v) ->
    attr.name.substringAfterLast('/') to (if (attr.many) (v as Set<*>).map { entity(it as EID) ?: it } else if (attr.isRef) entity(v as EID) ?: v else v)
  } ?: emptyMap()

/** The version of an entity type's stored form. */
@Target(AnnotationTarget.CLASS)
annotation class Version(val value: String)
