package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.git.protocol.GitRef
import fleet.kernel.change

/**
 * The sync view's lists: [local] holds the commits of the head branch that its upstream lacks,
 * [remote] the upstream's commits that the head branch lacks (null without an upstream).
 */
data class GitSyncListsEntity(override val eid: EID) : Entity {
  val local: GitCommitListEntity? by localAttr
  val remote: GitCommitListEntity? by remoteAttr

  companion object : EntityType<GitSyncListsEntity>(GitSyncListsEntity::class, ::GitSyncListsEntity) {
    val localAttr = optionalRef<GitCommitListEntity>("local", RefFlags.CASCADE_DELETE)
    val remoteAttr = optionalRef<GitCommitListEntity>("remote", RefFlags.CASCADE_DELETE)
  }
}

/** Sync lists for the head branch of [repository] and its upstream; no local list on a detached head. */
fun ChangeScope.createSyncLists(repository: RepositoryEntity): GitSyncListsEntity {
  val head = repository.head as? GitBranchEntity
  val upstream = head?.upstream()
  return new(GitSyncListsEntity) {
    it[GitSyncListsEntity.localAttr] = head?.let { branch -> createCommitList(repository, branch) }
    it[GitSyncListsEntity.remoteAttr] = upstream?.let { branch -> createCommitList(repository, branch) }
  }
}

/** Points [tab] at [repository] and gives it fresh sync lists for that repository. */
fun ChangeScope.selectRepository(tab: GitChangesTabEntity, repository: RepositoryEntity) {
  tab.syncLists?.let { delete(it) }
  tab[GitChangesTabEntity.SelectedRepositoryAttr] = repository.worktree
  tab[GitChangesTabEntity.SyncListsAttr] = createSyncLists(repository)
}

/**
 * Loads into [list] every commit of its branch that [opposite] does not contain; without an
 * opposite, the commits that no remote branch contains (all of them when there is no remote branch).
 */
suspend fun syncListModelEntities(list: GitCommitListEntity, opposite: GitCommitListEntity?) {
  val refname = list.branch.refname
  val base = opposite?.branch?.refname ?: withGitRetrying(list.repository) { git ->
    val unsynced = git.run(list.repository.worktree, "rev-list", "--boundary", refname, "--not", "--remotes").lines().filter { it.isNotBlank() }
    if (unsynced.isEmpty()) refname else unsynced.firstOrNull { it.startsWith("-") }?.drop(1)
  }
  val range = listOfNotNull(base, refname).joinToString("..")
  change { set(list, GitCommitListEntity.presentationAttr, CommitGraphLinearPresentation.empty()) }
  loadCommits(list, Int.MAX_VALUE, false) {
    list.graphQuery().copy(ref = GitRef.Symbolic(range))
  }
}

/** A sync list is loaded whole by [syncListModelEntities], so the list's request for more rows asks for nothing. */
fun syncListModelAction() {}
