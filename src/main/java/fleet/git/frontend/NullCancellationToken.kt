/*
 * Holds a private lambda that ignores its token argument and yields null.
 */
package fleet.git.frontend

import fleet.git.common.GitCancellationToken

private val NullCancellationToken = { _: GitCancellationToken? -> null }
