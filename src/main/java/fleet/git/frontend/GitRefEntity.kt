package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommitMeta
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

/** What a HEAD or a list can point at: a branch or a single commit. */
sealed interface GitRefEntity : Entity {
  val repository: RepositoryEntity

  /** The commit this ref points to; null for a branch with no commits yet. */
  fun commit(): GitCommitEntity?

  fun toGitRef(): GitRef

  fun presentable(): String
}

data class GitCommitEntity(override val eid: EID) : GitRefEntity {
  val id: Oid by idAttr
  override val repository: RepositoryEntity by repositoryAttr
  val meta: VcsCommitMeta? by metaAttr
  val parents: List<Oid> by parentsAttr
  /** False while only the id is known (meta and parents not read from git yet). */
  val parentsLoaded: Boolean by parentsLoadedAttr

  override fun commit(): GitCommitEntity = this

  override fun toGitRef(): GitRef = asRef()

  fun asRef(): GitRef.Commit = GitRef.Commit(id)

  override fun presentable(): String = id.oid.take(7)

  companion object : EntityType<GitCommitEntity>(GitCommitEntity::class, ::GitCommitEntity) {
    val idAttr = requiredValue("id", Oid.serializer())
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val metaAttr = optionalValue("meta", VcsCommitMeta.serializer())
    val parentsAttr = requiredValue("parents", ListSerializer(Oid.serializer()))
    val parentsLoadedAttr = requiredValue("parentsLoaded", Boolean.serializer())
  }
}

/**
 * [refname] is the full name (`refs/heads/main`, `refs/remotes/origin/main`), [name] the short
 * one; [upstreamName] is the short name of a local branch's upstream.
 */
data class GitBranchEntity(override val eid: EID) : GitRefEntity {
  override val repository: RepositoryEntity by repositoryAttr
  val refname: String by refnameAttr
  val name: String by nameAttr
  val isRemote: Boolean by isRemoteAttr
  val upstreamName: String? by upstreamNameAttr
  private val commitEntity: GitCommitEntity? by commitAttr

  override fun commit(): GitCommitEntity? = commitEntity

  override fun toGitRef(): GitRef = GitRef.Symbolic(refname)

  override fun presentable(): String = name

  /** The upstream branch entity of a local branch, when it is known. */
  fun upstream(): GitBranchEntity? = upstreamName?.let { up -> remoteBranches(repository).firstOrNull { it.name == up } }

  companion object : EntityType<GitBranchEntity>(GitBranchEntity::class, ::GitBranchEntity) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val refnameAttr = requiredValue("refname", String.serializer())
    val nameAttr = requiredValue("name", String.serializer())
    val isRemoteAttr = requiredValue("isRemote", Boolean.serializer())
    val upstreamNameAttr = optionalValue("upstreamName", String.serializer())
    val commitAttr = optionalRef<GitCommitEntity>("commit")
  }
}

/** Marks that the branches of [repository] have been read from git at least once. */
data class GitBranchesState(override val eid: EID) : Entity {
  val repository: RepositoryEntity by repositoryAttr
  val loadedAt: Long by loadedAtAttr

  companion object : EntityType<GitBranchesState>(GitBranchesState::class, ::GitBranchesState) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.UNIQUE, RefFlags.CASCADE_DELETE_BY)
    val loadedAtAttr = requiredValue("loadedAt", Long.serializer())
  }
}

/** Local branches of [repo] by name. */
fun localBranches(repo: RepositoryEntity): List<GitBranchEntity> =
  GitBranchEntity.all().filter { it.repository == repo && !it.isRemote }.sortedBy { it.name }

/** Remote-tracking branches of [repo] by name. */
fun remoteBranches(repo: RepositoryEntity): List<GitBranchEntity> =
  GitBranchEntity.all().filter { it.repository == repo && it.isRemote }.sortedBy { it.name }

fun RepositoryEntity.findCommit(oid: Oid): GitCommitEntity? =
  GitCommitEntity.all().firstOrNull { it.id == oid && it.repository == this }
