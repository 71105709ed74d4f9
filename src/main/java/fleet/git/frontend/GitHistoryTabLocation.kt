package fleet.git.frontend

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
