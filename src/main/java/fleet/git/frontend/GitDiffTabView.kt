/*
 * Renders the Git changes tab: a select-all checkbox, the commit section, and a list of file
 * deltas, each with a plaque and an expandable diff. gitDiffView counts selected and conflicted
 * changes in one pass, indexes the current changes by file address, and adds amended changes whose
 * paths are not already among them. When a delta is expanded, buildPatchEntry looks up a diff pair
 * for the path. If there is none, it starts a background change to create it and returns null, and
 * it keeps returning null until the pair exists and is loaded. gitDiffStatusBar shows status data
 * for whichever delta or editor has focus.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.takeIfExists

import fleet.api.FileAddress
import fleet.compose.foundation.LaunchedBackgroundEffect
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.runtime.CellConsumer
import fleet.compose.runtime.rememberCell
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.components.checkbox.TriStateCheckbox
import fleet.diff.frontend.DeltaPlaqueTextColors
import fleet.diff.frontend.DeltasViewFocusState
import fleet.diff.frontend.DiffEditorData
import fleet.diff.frontend.PatchEntry
import fleet.diff.frontend.maybeDiffEditorData
import fleet.diff.frontend.patchEntry
import fleet.diff.frontend.path
import fleet.frontend.LocalPluginScope
import fleet.frontend.ui.components.StatusBar
import fleet.git.protocol.GitFileStatus
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga

import noria.NoriaContext
import noria.ui.core.boundary

@Composable
private fun NoriaContext.plaque(
  pluginScope: PluginScope,
  delta: GitDelta,
  fileStatus: FileStatusEntity,
  conflictsCount: Int,
  colors: DeltaPlaqueTextColors,
) = boundary {
  Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
    plaqueRowContent(
      pluginScope = pluginScope,
      fileStatus = fileStatus,
      conflictsCount = conflictsCount,
      colors = colors,
      delta = delta,
    )
  }
}

@Composable
fun NoriaContext.gitDiffView(pluginScope: PluginScope, tab: GitDiffTabEntity) {
  val changes = changes()

  data class SplitChanges(
    val selectedCount: Int,
    val totalCount: Int,
    val conflictsCount: Int,
  )

  // One fold gives all three counts. Any state other than Unchecked counts as selected. For
  // example, 5 changes with 3 non-unchecked and 2 conflicts give SplitChanges(3, 5, 2).
  val singledOutChanges = changes.fold(SplitChanges(0, 0, 0)) { acc, f ->
    SplitChanges(
      selectedCount = acc.selectedCount + if(f.toCheckboxState() != CheckboxState.Unchecked) 1 else 0,
      totalCount = acc.totalCount + 1,
      conflictsCount = acc.conflictsCount + if (f.toSimpleStatus() == GitFileStatus.Conflict) 1 else 0,
    )
  }

  // Filled as a side effect of the map below. Later getValue calls throw if a GitChangesDelta path
  // has no entry here.
  val changedByFilePath: HashMap<FileAddress, FileStatusEntity> = HashMap()
  val changedDeltas: List<GitChangesDelta> = changes.map { fileStatus ->
    changedByFilePath[fileStatus.address] = fileStatus
    GitChangesDelta(fileStatus)
  }

  // Only loaded amend states are kept, keyed by worktree. If two states share a worktree,
  // associateBy keeps the last one.
  val amendStates =
    GitAmendState.all().filter { it.isLoaded }.associateBy { it.repository.worktree }
  // amended changes of files that are not already listed among the current changes
  val amendedChanges = amendStates.values.flatMap { it.changes }.filterNot { changedByFilePath.containsKey(it.path) }
  val deltaFocusRequester: FocusRequester = remember { FocusRequester() }
  // single() throws unless exactly one settings entity exists, and the !! throws when it has no
  // commitSettings.
  val changesViewSettings: CommitSettings = ChangesViewSettingsEntity.single().commitSettings!!

  Column(Modifier.fillMaxWidth().defaultFocusOnEnter(deltaFocusRequester), Arrangement.Top, Alignment.Start, true) {

    Row(verticalAlignment = Alignment.CenterVertically) {
      // Conflicted files cannot be selected. With 4 changes that are all conflicts,
      // selectableCount is 0 and the checkbox is disabled; an empty change list also disables it.
      val selectableCount = singledOutChanges.totalCount - singledOutChanges.conflictsCount
      MaybeCheckbox(
        pluginScope,
        singledOutChanges.selectedCount.toCheckboxState(selectableCount),
        selectableCount != 0,
        changes
      )
    }

    GitCommitSection(pluginScope, tab, deltaFocusRequester, singledOutChanges.selectedCount, changes, changedByFilePath, changesViewSettings, amendStates)

    // Amended deltas come after current changes. Their plaque takes its status from the delta
    // itself instead of the address map, and any other delta type fails with error.
    deltasView(
      changedDeltas + amendedChanges,

      beforeContentCells = { record ->
        val fileStatus = when (record) {
          is GitChangesDelta -> changedByFilePath.getValue(record.path)
          is GitAmendedChangesDelta -> record.status
          else -> error("Unexpected delta $record")
        }
        plaque(
          pluginScope = pluginScope,
          delta = record,
          fileStatus = fileStatus,
          conflictsCount = singledOutChanges.conflictsCount,
          colors = deltaPlaqueTextColors(),
        )
      },

      expandedPatchEntry = { gitDelta ->
        when (gitDelta) {
          is GitChangesDelta -> {
            val fileStatus = changedByFilePath.getValue(gitDelta.path)
            // Gets the amend state for this file's worktree, which is null when no loaded state
            // exists for it.
            buildPatchEntry(pluginScope, gitDelta, fileStatus, tab, changesViewSettings, amendStates[fileStatus.repository.worktree])
          }
          else -> simplePatchEntry(pluginScope, gitDelta, tab)
        }
      },
    )
  }
}

@Composable
fun NoriaContext.simplePatchEntry(pluginScope: PluginScope, delta: GitDelta, parent: Entity): PatchEntry? {
  // Passes no file status and amend off, so the diff is against HEAD. The background creation then
  // runs only for GitAmendedChangesDelta.
  return buildPatchEntry(pluginScope, delta, null, parent, CommitSettings(false), null)
}

@Composable
private fun NoriaContext.buildPatchEntry(
  pluginScope: PluginScope,
  gitDelta: GitDelta,
  fileStatus: FileStatusEntity?,
  parent: Entity,
  changesViewSettings: CommitSettings,
  amendState: GitAmendState?,
): PatchEntry? {
  val path = gitDelta.path
  // The amend setting chooses which diff pair is looked up and created, so the two modes never
  // share a pair.
  val diffType = if (changesViewSettings.amend) DiffType.AMEND else DiffType.HEAD
  val diffPair = DiffPair.of(path, diffType)
  if (diffPair == null) {
    // the diff pair does not exist yet, create it in the background
    LaunchedBackgroundEffect {
      // Without a file status, only amended deltas carry enough data to build a pair, so other
      // deltas just return null.
      if (fileStatus != null || gitDelta is GitAmendedChangesDelta) {
        change {
          diffPair(
            parent = parent,
            fileStatus = fileStatus,
            amendState = amendState,
            fileAddress = path,
            delta = gitDelta,
            diffType = diffType,
          )
        }
      }
    }
    return null
  }
  else {
    // A pair that exists but is still loading also yields null.
    if (diffPair.isLoaded) {
      val gutterDiff = diffPair.diff?.stagedWorkingCopyDiff()
      // The staged gutter is attached only when both the diff and its staged-to-working-copy part
      // exist. In that case headStagedDiff is asserted non-null.
      val gutterExtenderProvider = if (diffPair.diff != null && gutterDiff != null) {
        makeGutterExtenderProviderForDiff(LocalPluginScope.current,
          StagedGutterDiff(
            diffPair.diff!!.headStagedDiff()!!,
            gutterDiff
          )
        )
      }
      else {
        null
      }

      val diffLeft: DiffEditorData? = maybeDiffEditorData(
        pluginScope,
        diffPair.headEditor,
      )
      val diffRight = maybeDiffEditorData(
        pluginScope,
        diffPair.workingCopyEditor,
        gutterExtenderProvider,
      )
      // The empty flag is true only when a head-to-working-copy diff exists and has no changes. A
      // missing diff reports false.
      return patchEntry(diffLeft, diffRight, diffPair.diff?.headWorkingCopyDiff()?.isEmpty() ?: false)
    }
    return null
  }
}

@Composable
fun NoriaContext.gitDiffStatusBar(focused: DeltasViewFocusState?) {
  StatusBar {
    if (focused != null) {
      // Delta focus always yields a cell. Editor focus yields one only while the editor entity
      // still exists, and otherwise the status bar stays empty.
      val statusBarDataCell = when (focused) {
        is DeltasViewFocusState.Delta -> rememberCell { statusBarDataCellClosure(focused) }
        is DeltasViewFocusState.Editor -> focused.editor.takeIfExists()?.let { editorEntity ->
          rememberCell { statusBarEditorCellClosure(editorEntity) }
        }
      }
      if (statusBarDataCell != null) {
        CellConsumer(statusBarDataCell) {}
      }
    }
  }
}

@Composable
private fun NoriaContext.MaybeCheckbox(pluginScope: PluginScope, state: CheckboxState?, enabled: Boolean, changes: List<FileStatusEntity>) {
  // A null state, as returned by toCheckboxState for some counts, hides the checkbox. A click
  // passes the state from this composition to the saga.
  if (state != null) {
    TriStateCheckbox(
      state = state,
      onClick = {
        pluginScope.saga { maybeCheckboxSaga(state, changes) }
      },
      enabled = enabled
    )
  }
}
