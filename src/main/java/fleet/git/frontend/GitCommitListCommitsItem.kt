/*
 * Builds each row of the commit list as a list item keyed by the commit id and rendered through
 * commit. Rows in the latter half of the list also watch their own visibility. The first time such
 * a row becomes visible, it calls fetch so that more commits load before the user reaches the end.
 */
package fleet.git.frontend

import fleet.frontend.ui.components.isVisible
import fleet.kernel.plugins.PluginScope
import noria.ClosureContext
import noria.memo
import noria.state
import noria.ui.components.list.ListItem
import noria.ui.components.list.ListItemOpts

private class GitCommitListCommitsItem(private val linear: List<Pair<GitCommitEntity, CommitNodePresentation>>,
                                       private val fetch: () -> Unit,
                                       private val pluginScope: PluginScope,
                                       private val commitViewOptions: CommitViewOptions)
  : (ClosureContext, Int) -> ListItem<GitCommitEntity> {
  override fun invoke(context: ClosureContext, index: Int): ListItem<GitCommitEntity> {
    val (commit, presentation) = linear[index]
    return ListItem(commit.id, commit) { opts: ListItemOpts ->
      val shouldFetch = memo {
        // Only rows past the midpoint trigger loading: with 100 entries, index 51 does and index
        // 50 does not.
        index > linear.size / 2
      }
      val fetching = state { false }
      val onVisibilityChange = { visible: Boolean ->
        if (visible) {
          // Set before fetch so the visibility callback is removed on the next render and this row
          // requests more only once.
          fetching.update { true }
          fetch()
        }
      }
      isVisible(if (shouldFetch && !fetching.read()) {
        onVisibilityChange
      }
      else {
        null
      }) {
        commit(pluginScope, commit, presentation, opts, commitViewOptions)
      }
    }
  }
}
