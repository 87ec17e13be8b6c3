/* Stand-in for the host's multiplatform shims (fleet.multiplatform.shims): an atomic reference. */
package fleet.multiplatform.shims

/** A value that threads read and replace atomically. */
class AtomicRef<T>(initial: T) {
  private val ref = java.util.concurrent.atomic.AtomicReference(initial)

  fun get(): T = ref.get()
  fun set(value: T) = ref.set(value)
  fun updateAndGet(update: (T) -> T): T = ref.updateAndGet(update)
}
