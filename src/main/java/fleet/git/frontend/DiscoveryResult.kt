/*
 * Turns the outcome of locating a git repository into the rows of a branches popup and the title,
 * tooltip and icon of its header. For a found repository, items() adds an optional header row. It
 * then adds either a resolve-conflicts action while an operation is in progress, or a
 * create-branch action, the head branch, a few local branches and submenus. A failed lookup gives
 * only an error header, or nothing. Both variants build their header rows from toHeaderData().
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.api.getName
import fleet.frontend.icons.IconKeys
import fleet.git.frontend.GitBranchesPopupItem.CreateNewBranchAction
import fleet.git.frontend.GitBranchesPopupItem.HeadBranchItem
import fleet.git.frontend.GitBranchesPopupItem.MoreLocalBranchesSubmenu
import fleet.git.frontend.GitBranchesPopupItem.RemoteBranchesSubmenu
import fleet.git.frontend.GitBranchesPopupItem.RepositoryBranchesHeader
import fleet.git.frontend.GitBranchesPopupItem.ResolveConflictsAction
import fleet.kernel.plugins.PluginScope

sealed interface DiscoveryResult {
  val address: FileAddress

  fun items(withHeader: Boolean): List<GitBranchesPopupItem>

  fun toHeaderData(): HeaderData

  data class DiscoveredRepository(private val pluginScope: PluginScope, private val repository: RepositoryEntity) : DiscoveryResult {

    override val address: FileAddress = repository.worktree

    override fun items(withHeader: Boolean): List<GitBranchesPopupItem> = buildList {
      if (withHeader) {
        val headerData = toHeaderData()
        add(when {
          // During an operation the header text joins the worktree name and the operation title,
          // as "name: title", with no tooltip or icon.
          repository.inProgressOperation != null -> RepositoryBranchesHeader("${repository.worktree.getName()}: ${headerData.title}")
          // A detached HEAD passes the tooltip and warning icon, so the commit shows on the header
          // row.
          repository.head is GitCommitEntity -> RepositoryBranchesHeader(repository.worktree.getName(), headerData.tooltip, headerData.icon)
          repository.head is GitBranchEntity -> RepositoryBranchesHeader(repository.worktree.getName())
          else -> error("unreachable")
        })
      }
      when {
        repository.inProgressOperation != null -> {
          add(ResolveConflictsAction(repository))
        }
        else -> {
          add(CreateNewBranchAction(repository))
          add(HeadBranchItem(repository))

          val currentHead = repository.head

          // the current branch is already shown as the head item
          val localBranches = localBranches(repository)
            .filter {
              if (currentHead is GitBranchEntity) {
                it.refname != currentHead.refname
              } else {
                true
              }
            }

          // Example: with 5 other local branches, 3 are shown plus the submenu; with exactly 4,
          // all 4 are shown, so at most 4 branch rows appear.
          if (localBranches.size > 4) {
            addAll(localBranches
              .take(3)
              .map { it.toBranchesPopupLocalItem(repository, isTimeAgoVisible = true) })
            add(MoreLocalBranchesSubmenu(repository))
          } else {
            addAll(localBranches.map { it.toBranchesPopupLocalItem(repository, isTimeAgoVisible = true) })
          }

          // The remote submenu appears only when at least one remote is configured.
          if (repository.remotes.isNotEmpty()) {
            add(RemoteBranchesSubmenu(repository))
          }
        }
      }
    }

    override fun toHeaderData(): HeaderData = when {
      repository.inProgressOperation != null -> {
        // Reads the property again and throws IllegalStateException if it is null at this point.
        val pendingOp = checkNotNull(repository.inProgressOperation)
        pendingOp.toHeaderData()
      }
      repository.head is GitBranchEntity -> {
        val current = repository.head as GitBranchEntity
        val presentableBranchName = current.presentable()
        HeaderData(presentableBranchName, "Current Branch: $presentableBranchName", IconKeys.Vcs.vcs)

      }
      repository.head is GitCommitEntity -> {
        val detached = repository.head as GitCommitEntity
        // The title is the commit's presentable form, and the tooltip names its object id.
        HeaderData(detached.presentable(), "HEAD detached at ${detached.id.oid}", IconKeys.warning)
      }
      else -> {
        // A HEAD that is neither a branch nor a commit throws IllegalStateException; items()
        // reaches this through toHeaderData() when a header is requested.
        error("unknown HEAD type")
      }
    }
  }

  data class DiscoveryFailed(override val address: FileAddress, val error: String?) : DiscoveryResult {

    /**
     * Without a header, a failed lookup adds no rows at all.
     */
    override fun items(withHeader: Boolean): List<GitBranchesPopupItem> = if (withHeader) {
      val headerData = toHeaderData()
      listOf(RepositoryBranchesHeader(headerData.title, headerData.tooltip, headerData.icon))
    } else {
      emptyList()
    }

    /**
     * A null error message falls back to "Unknown error" as the tooltip.
     */
    override fun toHeaderData(): HeaderData = HeaderData("Failed to detect git", error ?: "Unknown error", IconKeys.error)
  }
}
