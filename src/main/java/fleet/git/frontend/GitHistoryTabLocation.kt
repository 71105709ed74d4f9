/*
 * Describes what a Git history tab shows, and builds the tab's entities from that description.
 * createHistoryTab always creates a filters entity that records the worktree. It adds a commit
 * list only when the location is a Repository whose worktree resolves through repositoryOf;
 * otherwise the list attribute is null.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.api.FileAddress
import fleet.git.protocol.GitRef
import kotlinx.serialization.Serializable

@Serializable
sealed interface GitHistoryTabLocation {
  @Serializable
  data object Empty : GitHistoryTabLocation

  @Serializable
  data class Repository(
    val worktree: FileAddress,
    val pathFilter: GitPathFilter? = null,
    val commitFilter: GitRef.Commit? = null,
    val branchFilter: GitRef.Symbolic? = null,
  ) : GitHistoryTabLocation
}

/** The tab type that shows a [GitHistoryTabLocation]. */
const val gitHistoryTabTypeId: String = "git.history"

/** The entities of a history tab opened at [location]: its filters and, for a known repository, its commit list. */
fun ChangeScope.createHistoryTab(location: GitHistoryTabLocation): GitHistoryTabEntity {
  val at = location as? GitHistoryTabLocation.Repository
  val repo = at?.let { repositoryOf(it.worktree) }
  val filters = new(GitHistoryTabFiltersStateEntity) { it[GitHistoryTabFiltersStateEntity.SelectedRepositoryAttr] = at?.worktree }
  val list = repo?.let {
    // Scans every branch entity for one in this repository whose refname equals the filter's name;
    // with no match, or no branch filter, the list gets a null branch.
    val branch = at.branchFilter?.let { ref -> GitBranchEntity.all().firstOrNull { b -> b.repository == repo && b.refname == ref.name } }
    createCommitList(repo, branch, at.pathFilter, at.commitFilter)
  }
  return new(GitHistoryTabEntity) {
    it[GitHistoryTabEntity.FiltersAttr] = filters
    it[GitHistoryTabEntity.ListAttr] = list
  }
}
