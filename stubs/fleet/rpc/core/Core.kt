/* Stand-in for the host's RPC core (fleet.rpc.core): the backend runs in-process, so a retried call runs its block once. */
package fleet.rpc.core

suspend fun <T> retry(body: suspend () -> T): T = body()
