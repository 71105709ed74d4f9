/*
 * Resolves a blame chunk's commit via git and stores it with UpsertCommitChange; null if revision
 * finds nothing.
 */
package fleet.git.frontend

import fleet.git.common.GitBinary
import fleet.kernel.change

internal suspend fun blameCommit(
  git: GitBinary,
  blame: GitBlameEntity,
  chunk: BlameChunk,
): GitCommitEntity? {
  return revision(
    git,
    blame.repository,
    chunk.commit
  )?.let {
    change(UpsertCommitChange(blame, it))
  }
}
