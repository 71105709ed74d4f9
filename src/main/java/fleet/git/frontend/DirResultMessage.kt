package fleet.git.frontend

import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.message

/**
 * Builds a lambda returning the IOError message; dirResult must be a Failure, or the cast throws.
 */
private fun dirResultMessage(dirResult: RpcResult<Unit, IOError>) = { _: String? ->
  message((dirResult as RpcResult.Failure<Unit, IOError>).error)
}
