package fleet.git.common

/** Asked while git runs; once it answers true the git process is stopped. */
fun interface GitCancellationToken {
  fun isCancelled(): Boolean
}
