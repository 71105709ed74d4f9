/*
 * Two parts of the changes tab: a row of repository names and the message shown when the head
 * branch has no upstream. The selected name is shown in brackets, and clicking any name calls
 * selectRepository, which deletes the tab's sync lists and makes new ones. The message offers a
 * push only when the repository has a remote.
 */
package fleet.git.frontend

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.api.getName
import fleet.compose.theme.components.UiText
import fleet.compose.theme.keys.TextStyleKeys
import fleet.frontend.ui.components.actionButton
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext

/** One entry per repository; clicking one shows the sync lists of that repository. */
@Composable
internal fun NoriaContext.repoPicker(
  pluginScope: PluginScope,
  fixedSize: Boolean,
  tab: GitChangesTabEntity,
  syncLists: GitSyncListsEntity,
) {
  // The local sync list's repository wins; on a detached head there is no local list, so the tab's
  // selection decides.
  val selected = syncLists.local?.repository?.worktree ?: tab.selectedRepository
  // With fixedSize the row is capped at 250dp.
  Row(if (fixedSize) Modifier.width(250.dp) else Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    for (repository in repositories()) {
      val name = repository.worktree.getName()
      UiText(
        if (repository.worktree == selected) "[$name]" else name,
        modifier = Modifier.clickable {
          // Clicking the already selected repository still replaces its sync lists.
          pluginScope.changeAsync { selectRepository(tab, repository) }
        },
      )
    }
  }
}

/** Without an upstream: push that sets one up when a remote exists, otherwise say that none does. */
@Composable
internal fun NoriaContext.noUpstreamActions(hasRemotes: Boolean, ownSize: Long, pluginScope: PluginScope) {
  Column(Modifier.padding(8.dp)) {
    if (hasRemotes) {
      UiText("The branch has no upstream branch")
      // ownSize is only shown in the description; the trigger is the plain push action.
      actionButton(
        trigger = GitActionId.GitPush.id,
        name = "Push",
        description = "Push $ownSize commits and set the upstream branch",
      )
    }
    else {
      UiText("No remote branches to push to", style = TextStyleKeys.defaultSemiBold)
    }
  }
}
