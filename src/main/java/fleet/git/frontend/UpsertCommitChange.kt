/*
 * Database change that upserts a commit into the blame's repository and returns the resulting
 * commit entity.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.git.protocol.VcsCommit

internal class UpsertCommitChange(private val blame: GitBlameEntity, private val commit: VcsCommit) :
  (ChangeScope) -> GitCommitEntity {
  override fun invoke(scope: ChangeScope): GitCommitEntity {
    return scope.upsertCommit(blame.repository, commit)
  }
}
