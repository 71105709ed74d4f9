/*
 * Represents one file change in an amend and picks where navigation opens it, from the amend diff
 * pair's working-copy diff.
 */
package fleet.git.frontend

import fleet.api.FileAddress
import fleet.diff.frontend.DeltaLocation
import fleet.diff.frontend.path
import fleet.git.protocol.GitFileStatus
import fleet.kernel.waitForNotNull

data class GitAmendDelta(
  val newPath: FileAddress?,
  override val oldPath: FileAddress?,
  override val status: GitFileStatus,
  override val worktree: FileAddress,
) : GitDelta {
  override suspend fun defaultNavigateLocation(): DeltaLocation? {
    path.createDiffPair(status, emptyList(), DiffType.AMEND)
    // Waits until the pair is loaded; yields null when no right-side range exists.
    return waitForNotNull { DiffPair.of(path, DiffType.AMEND)?.takeIf { it.isLoaded } }.diff
      ?.headWorkingCopyDiff()?.queryRight()?.firstOrNull()?.let {
        DeltaLocation.WorkingCopy(it.startOffset)
      }
  }
}
