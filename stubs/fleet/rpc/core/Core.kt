/* Stand-in for the host's RPC core (fleet.rpc.core): the backend runs in-process, so a retried call runs its block once. */
package fleet.rpc.core

suspend fun <T> retry(body: suspend () -> T): T = body()

/** A call whose assumptions about the other side (a version of a document) no longer held. */
class AssumptionsViolatedException(message: String) : RuntimeException(message)

/** A flow that crosses to another process; here the backend's flow runs in-process. */
class RpcFlow<T>(private val flow: kotlinx.coroutines.flow.Flow<T>) {
  fun toFlow(): kotlinx.coroutines.flow.Flow<T> = flow
}
