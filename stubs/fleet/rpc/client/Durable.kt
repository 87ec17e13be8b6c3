/* Stand-in for the host's RPC client (fleet.rpc.client): the backend runs in-process, so a durable call runs its block once. */
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()

suspend fun <T> retry(body: suspend () -> T): T = body()
