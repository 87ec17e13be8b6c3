/* Stand-in for the host's local storage (fleet.dock.api): values kept by key on this machine, here in memory. */
package fleet.dock.api

/** A key of the local storage and the value it has before one is put. */
data class LocalStorageKey(val name: String, val defaultValue: String)

/** Values by key name. */
class LocalStorageScope {
  val values: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
}

class LocalStorage {
  /** What is kept for every workspace. */
  val global: LocalStorageScope = LocalStorageScope()

  companion object {
    private val storage = LocalStorage()

    /** The storage of the host that runs the caller. */
    fun fromContext(): LocalStorage = storage
  }
}
