/*
 * Builds a lambda that ignores its nullable argument and returns the captured cancellation token.
 */
package fleet.git.frontend

import fleet.git.common.GitCancellationToken

private fun constantCancellationToken(cancellationToken: GitCancellationToken) = { _: GitCancellationToken? ->
  cancellationToken
}
