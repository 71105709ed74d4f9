package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.db.durableState
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import noria.NoriaContext
import noria.StateCell
import noria.ui.components.list.ListState
import noria.ui.components.list.listView
import noria.ui.components.split.SplitDirection

/** The history view's model: its commit list and the list's selection, kept under the same key as the list view's. */
internal class GitLogModelState(
  val pluginScope: PluginScope,
  val tab: GitHistoryTabEntity,
  val list: GitCommitListEntity,
  val listState: StateCell<ListState>,
) {
  @Composable
  fun NoriaContext.build(): CommitsModel = gitLogModel(pluginScope, viewEntity(tab), list)
}

/** The hinted commit, if any, starts selected. */
@Composable
internal fun NoriaContext.gitLogModelState(pluginScope: PluginScope, tab: GitHistoryTabEntity, list: GitCommitListEntity) =
  GitLogModelState(pluginScope, tab, list, durableState(list, "commitsListState", GitCommitListListState(list.commitHint?.oid)))

/** The share of the split given to the commit list. */
internal fun splitStateDefault(): Float = 0.5f

/** What the history view offers to actions run in it. */
internal data class GitLogFocusData(val list: GitCommitListEntity, val selectedCommits: List<GitCommitEntity>)

internal fun focusDataHandler(list: GitCommitListEntity, selectedCommits: List<GitCommitEntity>) =
  GitLogFocusData(list, selectedCommits)

object GitLogViewTestKeys {
  const val filtersFocus: String = "gitLogFilters"
}

/**
 * The filters and the commit list, split with the selected commit's details; the details load once a commit is
 * selected.
 */
@Composable
internal fun NoriaContext.selectionHandler(
  direction: SplitDirection,
  splitState: StateCell<Float>,
  pluginScope: PluginScope,
  list: GitCommitListEntity,
  tab: GitHistoryTabEntity,
  model: GitLogModelState,
  commitsViewFocusRequester: FocusRequester,
  selectedCommits: List<GitCommitEntity>,
) {
  val commits = with(model) { build() }
  val settings = GitLogViewSettingsEntity.singleOrNull()?.commitListSettings
  LaunchedEffect(settings == null) {
    if (settings == null) change {
      if (GitLogViewSettingsEntity.singleOrNull() == null) {
        val listSettings = createCommitListSettings()
        new(GitLogViewSettingsEntity) { it[GitLogViewSettingsEntity.CommitListSettingsAttr] = listSettings }
      }
    }
  }
  val selected = selectedCommits.firstOrNull()
  LaunchedEffect(selected) {
    if (selected != null) {
      loadRevisionChanges(pluginScope, list.repository, list.repository.worktree, GitDiffTarget.Commit(selected.id))
    }
  }
  val share = splitState.read()
  val commitsPane: NoriaContext.() -> Unit = {
    Column(Modifier.weight(share), Arrangement.Top, Alignment.Start, true) {
      filtersView(pluginScope, list, tab.filters)
      listView(commits.commits, Modifier.focusRequester(commitsViewFocusRequester), isRoot = true)
    }
  }
  val detailsPane: NoriaContext.() -> Unit = {
    if (selected != null && selected.meta != null && settings != null) {
      Column(Modifier.weight(1f - share), Arrangement.Top, Alignment.Start, true) {
        commitDeltasView(pluginScope, viewEntity(tab), list, selectedCommits, settings)
      }
    }
  }
  if (direction == SplitDirection.HORIZONTAL) {
    Row(Modifier.fillMaxSize()) {
      commitsPane()
      detailsPane()
    }
  }
  else {
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start, true) {
      commitsPane()
      detailsPane()
    }
  }
}

/**
 * Loads the log of [ref] from its start under the list's current filters, a page at a time: the first page now,
 * the next each time the list asks through [recv].
 */
internal suspend fun gitLogRefreshBody(ref: GitRefEntity, recv: ReceiveChannel<Unit>, list: GitCommitListEntity) {
  change { list[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty() }
  val query = { list.graphQuery().copy(ref = ref.toGitRef()) }
  loadCommits(list, logViewPageSize, false, query)
  recv.consumeEach {
    loadCommits(list, logViewPageSize, false, query)
  }
}
