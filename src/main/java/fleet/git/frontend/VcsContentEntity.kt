package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.git.protocol.Oid
import fleet.kernel.change
import kotlinx.serialization.builtins.serializer

/**
 * The text of [address] in [repository]'s HEAD commit [revision], which change markers compare the
 * document with; [content] is null when the file is not in HEAD.
 */
data class VcsContentEntity(override val eid: EID) : Entity {
  val address: FileAddress by addressAttr
  val revision: Oid? by revisionAttr
  val content: String? by contentAttr

  companion object : EntityType<VcsContentEntity>(VcsContentEntity::class, ::VcsContentEntity) {
    val addressAttr = requiredValue("address", FileAddress.serializer())
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val revisionAttr = optionalValue("revision", Oid.serializer())
    val contentAttr = optionalValue("content", String.serializer())
  }
}

/**
 * The HEAD text of [address], read from git unless already kept for the current HEAD; null when no
 * repository holds the file.
 */
suspend fun loadHeadContent(address: FileAddress): VcsContentEntity? {
  val repo = repositories().filter { address.path.startsWith(it.worktree.path.trimEnd('/') + "/") }
    .maxByOrNull { it.worktree.path.length } ?: return null
  val head = repo.head.commit()?.id
  val kept = VcsContentEntity.all().firstOrNull { it.address == address }
  if (kept != null && head != null && kept.revision == head) return kept
  val text = head?.let { withGitRetrying(repo) { git -> git.show(repo.worktree, it.oid, relativePath(repo, address)) } }
  return change {
    (kept ?: new(VcsContentEntity) {
      it[VcsContentEntity.addressAttr] = address
      it[VcsContentEntity.repositoryAttr] = repo
    }).also {
      it[VcsContentEntity.revisionAttr] = head
      it[VcsContentEntity.contentAttr] = text
    }
  }
}
