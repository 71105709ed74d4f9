package fleet.git.frontend

import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.ui.events.HandlerScope

/** Opens the tab of the chunk's commit at the blamed file; a commit that git can't read opens nothing. */
internal class ShowBlameDiffAction(
  private val blame: GitBlameEntity,
  private val chunk: BlameChunk,
  private val pluginScope: PluginScope,
  private val window: WindowEntity?,
) : (HandlerScope) -> Unit {
  override fun invoke(scope: HandlerScope) {
    pluginScope.saga(blame.repository, name = "show blame diff") {
      val commit = blame.repository.withGitOrNotification("show diff") { git -> blameCommit(git, blame, chunk) }
        ?: return@saga
      commit.showCommitTab(blame.fileAddress, ShowOpts(requestFocus = true, relativeTo = window))
    }
  }
}
