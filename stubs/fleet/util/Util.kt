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

fun max(a: Int, b: Int): Int = maxOf(a, b)

/**
 * A sorted set that edits make anew (the old one stays as it was); a [linear] copy is edited in
 * place until it is [forked] back. Its order is its elements' natural order.
 */
class SortedSet<T : Comparable<T>> private constructor(private val set: java.util.TreeSet<T>, private val linear: Boolean) : Iterable<T> {
  constructor() : this(java.util.TreeSet(), false)

  val size: Int get() = set.size
  fun isEmpty(): Boolean = set.isEmpty()
  fun isNotEmpty(): Boolean = set.isNotEmpty()
  operator fun contains(element: T): Boolean = element in set
  override fun iterator(): Iterator<T> = set.toList().iterator()

  private fun edit(body: java.util.TreeSet<T>.() -> Unit): SortedSet<T> =
    if (linear) apply { set.body() } else SortedSet(java.util.TreeSet(set).apply(body), false)

  fun add(element: T): SortedSet<T> = edit { add(element) }
  fun remove(element: T): SortedSet<T> = edit { remove(element) }

  /** The element at [index] in the order. */
  fun nth(index: Int): T = set.elementAt(index)
  fun elements(): kotlin.collections.List<T> = set.toList()
  fun linear(): SortedSet<T> = SortedSet(java.util.TreeSet(set), true)
  fun forked(): SortedSet<T> = SortedSet(set, false)

  override fun equals(other: Any?): Boolean = other is SortedSet<*> && other.set == set
  override fun hashCode(): Int = set.hashCode()
  override fun toString(): String = set.toString()
}

/** The elements with their indexes. */
fun <T> Iterable<T>.zipWithIndex(): kotlin.collections.List<IndexedValue<T>> = withIndex().toList()

fun String.lowercaseLocaleAgnostic(): String = lowercase(java.util.Locale.ROOT)

/** Adds [delta] to the number and gives the new one. */
fun fleet.multiplatform.shims.AtomicRef<Int>.addAndGet(delta: Int): Int = updateAndGet { it + delta }

/** The text with the HTML entities (&lt; &gt; &quot; &#39; &nbsp; &amp;) made plain chars. */
fun String.unescapeHtml(): String =
  replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")
/** The set of the [entries] whose ordinals are the bits set in [bits]. */
fun <E : Enum<E>> EnumSet(bits: ULong, entries: List<E>): EnumSet<E> =
  java.util.EnumSet.noneOf(entries.first().declaringJavaClass).apply { entries.filter { bits and (1uL shl it.ordinal) != 0uL }.forEach(::add) }
