/* Stand-in for the host's RPC client (fleet.rpc.client): the failure of a call to another process. */
package fleet.rpc.client

/** A call to another process failed (the connection, or the other side). */
class RpcClientException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
