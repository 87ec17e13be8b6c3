/*
 * Stand-in for the host's service topology (fleet.common.topology): services that providers (such
 * as the language backend) offer, looked up by their API's key.
 */
package fleet.common.topology

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.exists
import kotlinx.serialization.builtins.serializer

/** The key under which an API's services are found: an API's companion object. */
interface ServiceKey<T>

data class ServiceProviderEntity(override val eid: EID) : Entity {
  val name: String by NameAttr

  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val NameAttr = requiredValue("name", String.serializer())

    fun ChangeScope.newProvider(name: String): ServiceProviderEntity = new(ServiceProviderEntity) { it[NameAttr] = name }
  }
}

val ServiceProviderEntity.fullPresentableName: String get() = name

@JvmName("fullPresentableNameOf")
fun ServiceProviderEntity.getFullPresentableName(): String = name

data class Service<T>(val api: T, val provider: ServiceProviderEntity)

object Services {
  private val offered = java.util.concurrent.CopyOnWriteArrayList<Pair<ServiceKey<*>, Service<*>>>()
  /** The languages whose documents a service serves, where it does not serve every document. */
  private val languagesOf = java.util.concurrent.ConcurrentHashMap<Service<*>, Set<String>>()

  fun <T> offer(key: ServiceKey<T>, service: Service<T>) {
    offered.add(key to service)
  }

  /** Offers [service] for the documents of [languages] only. */
  fun <T> offer(key: ServiceKey<T>, service: Service<T>, languages: Set<String>) {
    languagesOf[service] = languages
    offer(key, service)
  }

  /** Whether [service] serves the documents of [language]. */
  fun serves(service: Service<*>, language: String?): Boolean = languagesOf[service]?.let { language in it } ?: true

  @Suppress("UNCHECKED_CAST")
  fun <T> of(key: ServiceKey<T>): List<Service<T>> =
    offered.filter { it.first === key && it.second.provider.exists() }.map { it.second as Service<T> }
}

/** The service of [key] that [provider] offers, if it still does. */
fun <T> service(provider: ServiceProviderEntity, key: ServiceKey<T>): Service<T>? =
  Services.of(key).firstOrNull { it.provider == provider }

fun <T> all(key: ServiceKey<T>): List<Service<T>> = Services.of(key)
@JvmName("allOf")
fun <T> ServiceKey<T>.all(): List<Service<T>> = Services.of(this)
