package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.common.document.newDocument
import fleet.common.document.newEditor
import com.jetbrains.rhizomedb.exists
import fleet.diff.common.SideBySideDiff
import fleet.diff.frontend.DeltaLocation
import fleet.diff.frontend.DocumentDiff
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.kernel.waitForNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import java.io.File

/** What the working copy is compared with: HEAD, or the parent of HEAD when amending. */
@Serializable
enum class DiffType(val baseRevision: String) { HEAD("HEAD"), AMEND("HEAD^") }

/** The three texts of a file, in documents: base revision, index, working copy. */
class DiffPairDiffs(private val head: DocumentEntity, private val staged: DocumentEntity, private val workingCopy: DocumentEntity) {
  private fun documentDiff(old: DocumentEntity, new: DocumentEntity): DocumentDiff? =
    if (old.exists() && new.exists()) DocumentDiffImpl(old, new) { SideBySideDiff.of(old.text, new.text) } else null

  fun headWorkingCopyDiff(): DocumentDiff? = documentDiff(head, workingCopy)
  fun stagedWorkingCopyDiff(): DocumentDiff? = documentDiff(staged, workingCopy)
  fun headStagedDiff(): DocumentDiff? = documentDiff(head, staged)
}

/** The gutter of the working copy marks what is not staged yet; [headStaged] is the staged part. */
class StagedGutterDiff(val headStaged: DocumentDiff, stagedWorkingCopy: DocumentDiff) : DocumentDiff by stagedWorkingCopy

/** A file's diff of [type]: its editors and diffs once [isLoaded]. */
data class DiffPair(override val eid: EID) : Entity {
  val path: FileAddress by pathAttr
  val type: DiffType by typeAttr
  val isLoaded: Boolean by isLoadedAttr
  val diff: DiffPairDiffs? by diffAttr
  val headEditor: EditorEntity? by headEditorAttr
  val workingCopyEditor: EditorEntity? by workingCopyEditorAttr

  companion object : EntityType<DiffPair>(DiffPair::class, ::DiffPair) {
    val pathAttr = requiredValue("path", FileAddress.serializer())
    val typeAttr = requiredValue("type", DiffType.serializer())
    val isLoadedAttr = requiredValue("isLoaded", Boolean.serializer())
    val diffAttr = optionalTransient<DiffPairDiffs>("diff")
    val headEditorAttr = optionalRef<EditorEntity>("headEditor", RefFlags.CASCADE_DELETE)
    val workingCopyEditorAttr = optionalRef<EditorEntity>("workingCopyEditor", RefFlags.CASCADE_DELETE)
    val parentAttr = optionalRef<Entity>("parent", RefFlags.CASCADE_DELETE_BY)

    fun of(path: FileAddress, type: DiffType): DiffPair? = all().firstOrNull { it.path == path && it.type == type }
  }
}

private val diffPairLoading = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Creates the diff pair of [fileAddress] (unless one exists) and loads its texts from git in the
 * background; [parent]'s deletion deletes it.
 */
fun ChangeScope.diffPair(
  parent: Entity?,
  fileStatus: FileStatusEntity?,
  amendState: GitAmendState?,
  fileAddress: FileAddress,
  delta: GitDelta,
  diffType: DiffType,
): DiffPair {
  DiffPair.of(fileAddress, diffType)?.let { return it }
  val status = fileStatus?.toSimpleStatus() ?: (delta.status as? FileStatusEntity)?.toSimpleStatus() ?: delta.status as? GitFileStatus
  val repository = fileStatus?.repository ?: amendState?.repository ?: repositoryOf(delta.worktree)
  val pair = new(DiffPair) {
    it[DiffPair.pathAttr] = fileAddress
    it[DiffPair.typeAttr] = diffType
    it[DiffPair.isLoadedAttr] = false
    if (parent != null) it[DiffPair.parentAttr] = parent
  }
  if (repository != null) diffPairLoading.launch { loadDiffPair(pair, repository, status) }
  return pair
}

/** [conflictLines] are not kept apart: a conflicted file is diffed as it is. */
suspend fun FileAddress.createDiffPair(status: GitFileStatus, conflictLines: List<Long>, type: DiffType): DiffPair {
  val repository = RepositoryEntity.all().firstOrNull { path.startsWith(it.worktree.path.trimEnd('/') + "/") }
    ?: error("No repository holds $this")
  val address = this
  val delta = GitAmendDelta(address, address, status, repository.worktree)
  return change { diffPair(null, null, null, address, delta, type) }
}

private suspend fun loadDiffPair(pair: DiffPair, repository: RepositoryEntity, status: GitFileStatus?) {
  val relative = relativePath(repository, pair.path)
  suspend fun show(revision: String): String =
    withGitRetrying(repository) { git -> git.show(repository.worktree, revision, relative) } ?: ""
  val headText = if (status == GitFileStatus.Added || status == GitFileStatus.Untracked) "" else show(pair.type.baseRevision)
  val stagedText = if (status == GitFileStatus.Untracked) "" else show("")
  val workingText = File(pair.path.path).takeIf { it.isFile }?.readText() ?: ""
  change {
    if (pair.exists()) {
      val head = newEditor(pair.path, headText)
      val workingCopy = newEditor(pair.path, workingText)
      pair[DiffPair.headEditorAttr] = head
      pair[DiffPair.workingCopyEditorAttr] = workingCopy
      pair[DiffPair.diffAttr] = DiffPairDiffs(head.document, newDocument(pair.path, stagedText), workingCopy.document)
      pair[DiffPair.isLoadedAttr] = true
    }
  }
}

/** The working copy offset of the first change of [path] against the base of [type]. */
internal suspend fun firstChangeLocation(path: FileAddress, status: GitFileStatus, type: DiffType): DeltaLocation? {
  path.createDiffPair(status, emptyList(), type)
  return waitForNotNull { DiffPair.of(path, type)?.takeIf { it.isLoaded } }.diff
    ?.headWorkingCopyDiff()?.queryRight()?.firstOrNull()?.let {
      DeltaLocation.WorkingCopy(it.startOffset)
    }
}

/** Reloads [repository]'s state after git changed it; its diff pairs and sync lists are made anew. */
suspend fun refreshChanges(repository: RepositoryEntity) {
  change { dropAmendState(repository) }
  refreshRepository(repository)
  loadAmendState(repository)
  val root = repository.worktree.path.trimEnd('/') + "/"
  change {
    DiffPair.all().filter { it.path.path.startsWith(root) }.forEach { delete(it) }
    // sync lists follow the head branch and its upstream
    val head = repository.head as? GitBranchEntity
    GitChangesTabEntity.all().filter { it.selectedRepository == repository.worktree }.forEach { tab ->
      if (tab.syncLists?.local?.ref != head || tab.syncLists?.remote?.ref != head?.upstream()) selectRepository(tab, repository)
    }
  }
}
