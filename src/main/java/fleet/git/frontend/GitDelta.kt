package fleet.git.frontend

import fleet.api.FileAddress
import fleet.diff.frontend.Delta
import fleet.diff.frontend.DeltaLocation

/**
 * A changed file in the changes tab. [status] is a GitFileStatus for a bare delta and the file's
 * FileStatusEntity for a listed change.
 */
interface GitDelta : Delta {
  val status: Any
  val worktree: FileAddress
}

data class GitChangesDelta(override val status: FileStatusEntity) : GitDelta {
  override val currentPath: FileAddress get() = status.address
  override val oldPath: FileAddress get() = status.address
  override val worktree: FileAddress get() = status.repository.worktree

  override suspend fun defaultNavigateLocation(): DeltaLocation? = firstChangeLocation(currentPath, status.toSimpleStatus(), DiffType.HEAD)
}

/** A file of the commit being amended that has no change of its own in the working copy. */
data class GitAmendedChangesDelta(override val status: FileStatusEntity) : GitDelta {
  override val currentPath: FileAddress get() = status.address
  override val oldPath: FileAddress get() = status.address
  override val worktree: FileAddress get() = status.repository.worktree

  override suspend fun defaultNavigateLocation(): DeltaLocation? =
    GitAmendDelta(currentPath, oldPath, status.toSimpleStatus(), worktree).defaultNavigateLocation()
}
