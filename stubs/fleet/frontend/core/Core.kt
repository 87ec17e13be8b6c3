/* Stand-in for the host frontend's storages (fleet.frontend.core): where durable entities are kept. */
package fleet.frontend.core

/** A storage of durable entities. */
data class StorageKey(val name: String)

/** The storage of the frontend's own durable entities. */
val frontendDbStorageKey: StorageKey = StorageKey("frontend")
