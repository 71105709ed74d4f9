package fleet.git.frontend

/** The remote of [branch]'s upstream and the branch name on that remote. */
private fun upstreamOf(repository: RepositoryEntity, branch: GitBranchEntity): Pair<String, String>? {
  val upstream = branch.upstreamName ?: return null
  val remote = repository.remotes.filter { upstream.startsWith("$it/") }.maxByOrNull { it.length } ?: return null
  return remote to upstream.removePrefix("$remote/")
}

/**
 * Pushes the head branch of [repository] to its upstream; a branch without one goes to the first
 * remote under its own name, which becomes its upstream.
 */
suspend fun gitPush(repository: RepositoryEntity) {
  val branch = repository.head as? GitBranchEntity ?: return
  repository.withGitOrNotification("push") { git ->
    val upstream = upstreamOf(repository, branch)
    if (upstream != null) git.push(repository.worktree, upstream.first, "HEAD:refs/heads/${upstream.second}")
    else git.push(repository.worktree, repository.remotes.first(), branch.name, setUpstream = true)
  }
  refreshChanges(repository)
}

/** Pulls the upstream of the head branch into it, merging when the two have diverged. */
suspend fun gitPull(repository: RepositoryEntity) {
  val branch = repository.head as? GitBranchEntity ?: return
  val upstream = upstreamOf(repository, branch) ?: return
  repository.withGitOrNotification("pull") { git ->
    git.pull(repository.worktree, upstream.first, upstream.second)
  }
  refreshChanges(repository)
}

/** Pull, then push what the head branch has that its upstream lacks. */
suspend fun gitPullNPush(repository: RepositoryEntity) {
  gitPull(repository)
  gitPush(repository)
}

/** The repository whose sync view the actions act on: a changes tab's selected one, else the first. */
fun syncRepository(): RepositoryEntity? =
  GitChangesTabEntity.all().firstNotNullOfOrNull { tab -> tab.selectedRepository?.let(::repositoryOf) } ?: repositories().firstOrNull()
