/* Stand-in for the host's small utilities (fleet.util). */
package fleet.util

import java.util.EnumSet
fun <E : Enum<E>> enumSetOf(first: E, vararg rest: E): EnumSet<E> = EnumSet.of(first, *rest)

/** The only element, null when there is none; throws when there are several. */
fun <T> Iterable<T>.singleOrNullOrThrow(): T? {
  val list = toList()
  require(list.size <= 1) { "expected at most one element, got ${list.size}" }
  return list.singleOrNull()
}

fun <K : Comparable<K>, V> sortedMapOf(): fleet.util.bifurcan.SortedMap<K, V> = fleet.util.bifurcan.SortedMap()
/** The host's random numbers. */
typealias Random = kotlin.random.Random

/** A random unique id. */
@kotlinx.serialization.Serializable
data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(java.util.UUID.randomUUID().toString())
  }
}

fun ByteArray.decodeToStringUtf8(): String = decodeToString()

private val longValues = java.util.concurrent.atomic.AtomicLong(1)

/** A new value, distinct from those handed out before. */
fun nextLongValue(): Long = longValues.getAndIncrement()

fun incrementAndGet(counter: java.util.concurrent.atomic.AtomicLong): Long = counter.incrementAndGet()

/** The operating system the host runs on. */
class Os private constructor(val isMac: Boolean) {
  companion object {
    val INSTANCE: Os = Os(System.getProperty("os.name").orEmpty().startsWith("Mac"))
  }
}

typealias EnumSet<E> = java.util.EnumSet<E>

/** Serializes a persistent list as a list. */
class PersistentListSerializer<T>(element: kotlinx.serialization.KSerializer<T>) : kotlinx.serialization.KSerializer<kotlinx.collections.immutable.PersistentList<T>> {
  private val list = kotlinx.serialization.builtins.ListSerializer(element)
  override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor get() = list.descriptor
  override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: kotlinx.collections.immutable.PersistentList<T>) = list.serialize(encoder, value)
  override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): kotlinx.collections.immutable.PersistentList<T> =
    kotlinx.collections.immutable.persistentListOf<T>().addAll(list.deserialize(decoder))
}
