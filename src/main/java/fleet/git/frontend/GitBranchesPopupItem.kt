/*
 * Models the rows of the branches popup as a sealed set of kinds that the popup renderer switches
 * over; each kind derives its shown text from the repository or branch it holds. Submenus compute
 * their child rows on demand, and branch rows can show how long ago their commit was authored,
 * formatted by timeAgo against the current time in epoch seconds.
 */
package fleet.git.frontend

import fleet.compose.theme.ThemeKey

/** One row of the branches popup; [text] is what the row shows. */
sealed interface GitBranchesPopupItem {
  val text: String

  data class RepositoryBranchesHeader(
    override val text: String,
    val tooltip: String? = null,
    val icon: ThemeKey<String>? = null,
  ) : GitBranchesPopupItem

  data class ResolveConflictsAction(val repository: RepositoryEntity) : GitBranchesPopupItem {
    override val text: String get() = "Resolve Conflicts…"
  }

  data class CreateNewBranchAction(val repository: RepositoryEntity) : GitBranchesPopupItem {
    override val text: String get() = "New Branch…"
  }

  data class HeadBranchItem(val repository: RepositoryEntity) : GitBranchesPopupItem {
    override val text: String get() = repository.head.presentable()
  }

  data class BranchItem(
    val branch: GitBranchEntity,
    val repository: RepositoryEntity,
    val isTimeAgoVisible: Boolean,
  ) : GitBranchesPopupItem {
    override val text: String get() = branch.presentable()

    /**
     * Null when the age is hidden, or when the branch has no resolved commit or commit metadata;
     * remote branch rows always hide it.
     */
    val timeAgo: String?
      get() = branch.commit()?.meta?.authorTime?.takeIf { isTimeAgoVisible }?.let { timeAgo(it, System.currentTimeMillis() / 1000) }
  }

  /** The local branches past the first three that the popup shows (the head excluded). */
  data class MoreLocalBranchesSubmenu(val repository: RepositoryEntity) : GitBranchesPopupItem {
    override val text: String get() = "More Local Branches"

    /**
     * Example: with local branches main (the head), a, b, c, d, e in that order, removing the head
     * leaves a to e, and the submenu holds d and e.
     */
    fun items(): List<GitBranchesPopupItem> = localBranches(repository)
      .filter { it != repository.head }
      .drop(3)
      .map { it.toBranchesPopupLocalItem(repository, isTimeAgoVisible = true) }
  }

  data class RemoteBranchesSubmenu(val repository: RepositoryEntity) : GitBranchesPopupItem {
    override val text: String get() = "Remote Branches"

    fun items(): List<GitBranchesPopupItem> = remoteBranches(repository)
      .map { BranchItem(it, repository, isTimeAgoVisible = false) }
  }
}

fun GitBranchEntity.toBranchesPopupLocalItem(repository: RepositoryEntity, isTimeAgoVisible: Boolean): GitBranchesPopupItem =
  GitBranchesPopupItem.BranchItem(this, repository, isTimeAgoVisible)

/** Age of a time in seconds since the epoch, in its largest whole unit: "3 days ago". */
internal fun timeAgo(time: Long, now: Long): String {
  // A time in the future clamps to 0 seconds, which matches no unit and reads just now.
  val seconds = (now - time).coerceAtLeast(0)
  // Units are tried from largest to smallest, so 90000 seconds skips year, month and week, matches
  // day and gives a count of 1; anything under 60 seconds falls through to just now.
  val (count, unit) = listOf(31536000L to "year", 2592000L to "month", 604800L to "week", 86400L to "day", 3600L to "hour", 60L to "minute")
    .firstOrNull { seconds >= it.first }
    ?.let { seconds / it.first to it.second }
    ?: return "just now"
  // Only counts above 1 take the plural s: 1 day ago, but 2 days ago.
  return "$count $unit${if (count > 1) "s" else ""} ago"
}
