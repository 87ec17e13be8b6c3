/*
 * Stand-in for the host's plugin machinery (fleet.kernel.plugins): a plugin's load records each
 * registration in its contribution scope; workers start when the plugin loads and stop with it.
 */
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityBuilder
import com.jetbrains.rhizomedb.EntityType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.first
import com.jetbrains.rhizomedb.exists
import kotlin.coroutines.CoroutineContext

interface Plugin<T> {
  interface Key<T>

  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope)
}

/** Marks a function that other plugins call to contribute to this one. */
@Target(AnnotationTarget.FUNCTION)
annotation class ContributionPoint

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope {
  /** Runs [block] as a change, without waiting for it. */
  fun changeAsync(block: ChangeScope.() -> Unit): kotlinx.coroutines.Job = launch { fleet.kernel.change(block) }

  /** The API of [service] as this plugin calls it: the provider runs in-process, so it is the API itself. */
  fun <T> proxy(service: fleet.common.topology.Service<T>): T = service.api
}

/** The scopes of the loaded plugins, by their keys. */
object LoadedPlugins {
  val scopes: MutableMap<Plugin.Key<*>, PluginScope> = java.util.concurrent.ConcurrentHashMap()
}

fun findPluginScope(key: Plugin.Key<*>): PluginScope =
  LoadedPlugins.scopes[key] ?: throw IllegalStateException("plugin $key is not loaded")

/** One registration: what kind, under which name, and the registered value. */
data class Contribution(val kind: String, val name: String, val value: Any?)

class ContributionScope(val pluginScope: PluginScope) {
  /** The scope of the contributing plugin, where its work runs. */
  val contributorScope: PluginScope get() = pluginScope

  val contributions: MutableList<Contribution> = mutableListOf()

  init {
    scopes.add(java.lang.ref.WeakReference(this))
  }

  companion object {
    private val scopes = java.util.concurrent.CopyOnWriteArrayList<java.lang.ref.WeakReference<ContributionScope>>()

    /** What the scopes of the running plugins registered as [kind]. */
    inline fun <reified T> registered(kind: String): List<T> = running().flatMap { it.contributed<T>(kind) }

    fun running(): List<ContributionScope> = scopes.mapNotNull { it.get() }.filter { it.pluginScope.isActive }
  }

  fun contribute(kind: String, name: String, value: Any?) {
    contributions.add(Contribution(kind, name, value))
  }

  inline fun <reified T> contributed(kind: String): List<T> =
    contributions.filter { it.kind == kind }.mapNotNull { it.value as? T }

  fun register(type: EntityType<*>) {
    contribute("entityType", type.kClass.simpleName ?: "", type)
    ChangeScope.transact { register(type) }
  }

  fun <E : Entity> new(type: EntityType<E>, init: (EntityBuilder<E>) -> Unit = {}): E {
    register(type)
    return ChangeScope.transact { new(type, init) }
  }

  @JvmName("newOfType")
  fun <E : Entity> EntityType<E>.new(init: (EntityBuilder<E>) -> Unit = {}): E = new(this, init)
}

@JvmName("workerOf")
fun worker(scope: ContributionScope, name: String, body: suspend CoroutineScope.() -> Unit) = scope.worker(name, body)

fun ContributionScope.worker(name: String, body: suspend CoroutineScope.() -> Unit) {
  contribute("worker", name, body)
  pluginScope.launch { body() }
}

/** Runs [body] once [entity] is gone: after it has appeared, when a version no longer has it. */
fun com.jetbrains.rhizomedb.Entity.onDispose(scope: CoroutineScope, body: () -> Unit) {
  val entity = this
  scope.launch {
    com.jetbrains.rhizomedb.DbHolder.current.first { db -> com.jetbrains.rhizomedb.asOf(db) { entity.exists() } }
    com.jetbrains.rhizomedb.DbHolder.current.first { db -> com.jetbrains.rhizomedb.asOf(db) { !entity.exists() } }
    body()
  }
}
