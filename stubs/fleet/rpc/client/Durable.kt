/* Stand-in for the host's RPC client (fleet.rpc.client): the backend runs in-process, so a durable call runs its block once. */
package fleet.rpc.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> durable(block: suspend CoroutineScope.() -> T): T = coroutineScope { block() }

suspend fun <T> retry(body: suspend () -> T): T = body()
