// Stand-in for the host's fleet.api package (file addresses, remote call results).
package fleet.api

import kotlinx.serialization.Serializable

/** A file or folder [path] on the machine named [hostId]. */
@Serializable
data class FileAddress(val hostId: String, val path: String)

/** The last segment of the path. */
fun FileAddress.getName(): String = path.trimEnd('/').substringAfterLast('/')

/** A failed file system call, with what went wrong. */
data class IOError(val message: String)

fun message(error: IOError): String = error.message

sealed interface RpcResult<out T, out E> {
  data class Success<T, E>(val value: T) : RpcResult<T, E>
  data class Failure<T, E>(val error: E) : RpcResult<T, E>
}
