/* Stand-in for the host's RPC core (fleet.rpc.core): the backend runs in-process, so a retried call runs its block once. */
package fleet.rpc.core

suspend fun <T> retry(body: suspend () -> T): T = body()

/** A flow that crosses to another process; here the backend's flow runs in-process. */
class RpcFlow<T>(private val flow: kotlinx.coroutines.flow.Flow<T>) {
  fun toFlow(): kotlinx.coroutines.flow.Flow<T> = flow
}
