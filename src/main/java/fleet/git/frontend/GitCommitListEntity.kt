package fleet.git.frontend

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.git.protocol.GitRef
import fleet.git.protocol.VcsGraphQuery
import fleet.git.protocol.VcsUser
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer

/**
 * The loaded part of the log of [ref] (HEAD when null) in [repository], under the path, author and
 * text filters; [commitHint] is the commit to select once it is loaded.
 */
data class GitCommitListEntity(override val eid: EID) : Entity {
  val repository: RepositoryEntity by repositoryAttr
  val presentation: CommitGraphLinearPresentation by presentationAttr
  val loadingCommits: Boolean by loadingCommitsAttr
  val ref: GitRefEntity? by refAttr
  val pathFilter: GitPathFilter by pathFilterAttr
  val authorFilter: GitAuthorFilter by authorFilterAttr
  val textFilter: String by textFilterAttr
  val commitHint: GitRef.Commit? by commitHintAttr

  fun refOrHead(): GitRefEntity = ref ?: repository.head

  companion object : EntityType<GitCommitListEntity>(GitCommitListEntity::class, ::GitCommitListEntity) {
    val repositoryAttr = requiredRef<RepositoryEntity>("repository", RefFlags.CASCADE_DELETE_BY)
    val presentationAttr = requiredTransient<CommitGraphLinearPresentation>("presentation")
    val loadingCommitsAttr = requiredValue("loadingCommits", Boolean.serializer())
    val refAttr = optionalRef<GitRefEntity>("ref")
    val pathFilterAttr = requiredValue("pathFilter", GitPathFilter.serializer())
    val authorFilterAttr = requiredValue("authorFilter", GitAuthorFilter.serializer())
    val textFilterAttr = requiredValue("textFilter", String.serializer())
    val commitHintAttr = optionalValue("commitHint", GitRef.Commit.serializer())
  }
}

@Serializable
sealed interface GitPathFilter {
  @Serializable
  data object All : GitPathFilter

  /** Only commits that touch [path] (a file or a folder in the worktree). */
  @Serializable
  data class Path(val path: FileAddress) : GitPathFilter
}

@Serializable
sealed interface GitAuthorFilter {
  @Serializable
  data object All : GitAuthorFilter

  /** The repository's own git user. */
  @Serializable
  data class Me(val name: String, val email: String) : GitAuthorFilter

  @Serializable
  data class Author(val name: String, val email: String) : GitAuthorFilter {
    constructor(user: VcsUser) : this(user.name, user.email)
  }
}

/** The `--author` pattern git matches against "Name <email>". */
fun GitAuthorFilter.toGit(): String? = when (this) {
  GitAuthorFilter.All -> null
  is GitAuthorFilter.Me -> "<$email>"
  is GitAuthorFilter.Author -> "<$email>"
}

/** The query for the next page of this list: the ref, its filters and the offset loaded so far. */
fun GitCommitListEntity.graphQuery(): VcsGraphQuery = VcsGraphQuery(
  ref = refOrHead().toGitRef(),
  text = textFilter,
  // the offset is that of the last loaded log entry, so the next page starts after it
  fromOffset = if (presentation.result.size() == 0L) 0L else presentation.offset + 1,
  path = (pathFilter as? GitPathFilter.Path)?.let { relativePath(repository, it.path) },
  author = authorFilter.toGit(),
)
