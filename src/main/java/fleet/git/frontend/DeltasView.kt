package fleet.git.frontend

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.components.checkbox.TriStateCheckbox
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.diff.frontend.DeltaLocation
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.PatchEntry
import fleet.diff.frontend.path
import fleet.git.protocol.GitFileStatus
import fleet.frontend.LocalPluginScope
import fleet.frontend.navigation.openFile
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.editor.Editor
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import noria.StateCell
import noria.set

/** The changed files of every repository, by path (amend states hold the amended ones). */
fun changes(): List<FileStatusEntity> {
  val amended = GitAmendState.all().flatMap { state -> state.changes.map { it.status } }.toSet()
  return FileStatusEntity.all().filter { it !in amended }.sortedBy { it.address.path }
}

/** A file is selected for commit through the index: staged whole, staged in part, or not staged. */
fun FileStatusEntity.toCheckboxState(): CheckboxState = when {
  staged == null || staged == GitFileStatus.Conflict -> CheckboxState.Unchecked
  unstaged == null -> CheckboxState.Checked
  else -> CheckboxState.Partial
}

/** The header checkbox: [this] selected files out of [selectable] ones. */
fun Int.toCheckboxState(selectable: Int): CheckboxState? = when {
  this == 0 -> CheckboxState.Unchecked
  this >= selectable -> CheckboxState.Checked
  else -> CheckboxState.Partial
}

/** A checked checkbox unstages its files; otherwise they are staged whole. Conflicts are left alone. */
suspend fun maybeCheckboxSaga(state: CheckboxState, changes: List<FileStatusEntity>) {
  changes.filter { it.toSimpleStatus() != GitFileStatus.Conflict }.groupBy { it.repository }.forEach { (repo, files) ->
    val paths = files.map { relativePath(repo, it.address) }.toTypedArray()
    withGitRetrying(repo) { git ->
      if (state == CheckboxState.Checked) git.run(repo.worktree, "reset", "-q", "--", *paths)
      else git.run(repo.worktree, "add", "-A", "--", *paths)
    }
    refreshChanges(repo)
  }
}

@Composable
fun NoriaContext.deltaPlaqueTextColors(): DeltaPlaqueTextColors = DeltaPlaqueTextColors(
  added = theme[ThemeKeys.gitDiffTextAdded],
  modified = theme[ThemeKeys.gitDiffTextModified],
  deleted = theme[ThemeKeys.gitDiffTextDeleted],
  conflict = theme[ThemeKeys.gitDiffTextConflict],
)

/** The file's own checkbox and its status plaque. */
@Composable
internal fun NoriaContext.plaqueRowContent(
  pluginScope: PluginScope,
  fileStatus: FileStatusEntity,
  conflictsCount: Int,
  colors: DeltaPlaqueTextColors,
  delta: GitDelta,
) {
  val status = fileStatus.toSimpleStatus()
  val state = fileStatus.toCheckboxState()
  TriStateCheckbox(
    state = state,
    onClick = { pluginScope.saga { maybeCheckboxSaga(state, listOf(fileStatus)) } },
    enabled = status != GitFileStatus.Conflict && delta is GitChangesDelta,
  )
  val color = when (status) {
    GitFileStatus.Added, GitFileStatus.Untracked, GitFileStatus.Copied -> colors.added
    GitFileStatus.Deleted -> colors.deleted
    GitFileStatus.Conflict -> colors.conflict
    else -> colors.modified
  }
  UiText(if (status == GitFileStatus.Conflict) "Conflict ($conflictsCount)" else status.name, color = color)
}

/** The changes tab's focused delta or diff editor, for its status bar. */
fun focusedDeltaState(): StateCell<DeltasViewFocusState?> = durableState(ChangesViewSettingsEntity.single(), "focusedDelta") { null }

/**
 * Each delta as a row of its cells and path, with its diff entry below it once that is ready; a click
 * on a path focuses its delta and opens the file at the delta's first change.
 */
@Composable
fun <D : GitDelta> NoriaContext.deltasView(
  deltas: List<D>,
  beforeContentCells: NoriaContext.(D) -> Unit,
  expandedPatchEntry: NoriaContext.(D) -> PatchEntry?,
) {
  val pluginScope = LocalPluginScope.current
  Column(Modifier.padding(horizontal = 8.dp)) {
    for (delta in deltas) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        beforeContentCells(delta)
        UiText(relativePath(delta.worktree, delta.path), color = theme[ThemeKeys.textTertiary], modifier = Modifier.clickable {
          focusedDeltaState().set(DeltasViewFocusState.Delta(delta))
          pluginScope.saga { openFile(delta.path, (delta.defaultNavigateLocation() as? DeltaLocation.WorkingCopy)?.offset ?: 0) }
        })
      }
      expandedPatchEntry(delta)?.let { patchEntryView(it) }
    }
  }
}

/** The two sides of a diff entry, each in an editor with the gutter it was given. */
@Composable
private fun NoriaContext.patchEntryView(entry: PatchEntry) {
  if (entry.isEmpty) {
    UiText("No changes", color = theme[ThemeKeys.textTertiary])
    return
  }
  Row {
    for (side in listOfNotNull(entry.left, entry.right)) {
      Editor(side.editor, listOfNotNull(side.gutterExtenderProvider))
    }
  }
}

/** The status bar text of a focused delta: its path and status. */
fun statusBarDataCellClosure(focused: DeltasViewFocusState.Delta): String {
  val delta = focused.delta
  val status = (delta as? GitDelta)?.status.let { (it as? FileStatusEntity)?.toSimpleStatus() ?: it }
  return listOfNotNull(delta.path.path, status?.toString()).joinToString("  ")
}

/** The status bar text of a focused diff editor: the file it shows. */
fun statusBarEditorCellClosure(editor: EditorEntity): String = editor.document.address.path
