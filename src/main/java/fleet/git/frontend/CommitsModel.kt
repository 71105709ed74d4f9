package fleet.git.frontend

import androidx.compose.ui.graphics.Color
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.MenuItem
import fleet.frontend.actions.windowEntity
import fleet.frontend.layout.ShowOpts
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.StateCell
import noria.ui.components.list.ListModel
import noria.ui.components.list.ListState
import noria.ui.core.ActionContextCollector

/** A commit list entity with the list view model built over its rows and the list's selection state. */
class CommitsModel(
  val list: GitCommitListEntity,
  val commits: ListModel,
  val listState: StateCell<ListState>,
)

/**
 * [color] draws the graph, [contextMenu] offers the commit's menu, [icon] replaces the graph node when set.
 */
data class CommitViewOptions(
  val color: Color,
  val contextMenu: Boolean,
  val icon: ThemeKey<String>?,
)

/** The commit row's menu: open the commit's tab in the window the row is shown in. */
internal fun commitContextMenu(
  collector: ActionContextCollector,
  commit: GitCommitEntity,
  pluginScope: PluginScope,
  viewOptions: CommitViewOptions,
): List<MenuItem> {
  if (!viewOptions.contextMenu) return emptyList()
  return listOf(
    MenuItem.Action(
      text = "Open Commit",
      action = {
        val window = collector.actionContext?.windowEntity
        pluginScope.saga(commit) {
          loadRevisionChanges(pluginScope, commit.repository, commit.repository.worktree, GitDiffTarget.Commit(commit.id))
          commit.showCommitTab(commit.repository.worktree, ShowOpts(makeCurrent = true, window = window))
        }
      },
    ),
  )
}
