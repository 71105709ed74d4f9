/*
 * Renders a commit's tab: its title, one line per changed file, and the diff hunks under each
 * expanded file. The change list comes from an effect keyed on repository and target, and is read
 * back through revisionChanges, so it is empty until that load ends. Each expanded file runs its
 * own `git show` and keeps the patch in composition state.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.compose.theme.components.UiText
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.state

/** The tab type that shows a [GitRevisionDiffTabLocaion]: a commit's changed files, the expanded ones with their diff. */
const val gitRevisionDiffTabTypeId: String = "git.revision"

@Composable
fun NoriaContext.gitRevisionDiffView(pluginScope: PluginScope, location: GitRevisionDiffTabLocaion) {
  // Nothing is drawn when no loaded repository has this directory as its worktree.
  val repo = repositoryOf(location.directory) ?: return
  val oid = when (val target = location.target) {
    is GitDiffTarget.Commit -> target.oid
  }
  LaunchedEffect(repo, location.target) {
    loadRevisionChanges(pluginScope, repo, location.directory, location.target)
  }
  val changes = revisionChanges(repo, location.target)?.changes ?: emptyList()
  Column(Modifier.padding(12.dp), Arrangement.Top, Alignment.Start, true) {
    UiText(location.title)
    changes.forEach { change ->
      val address = FileAddress(location.directory.hostId, "${location.directory.path}/${change.path}")
      // A listed file or any folder above it expands the file: `/w/src` expands `/w/src/a.kt` but
      // not `/w/srcx/a.kt`, because of the added slash.
      val expanded = when (val expand = location.expand) {
        Expand.All -> true
        is Expand.Files -> expand.files.any { address.path == it.path || address.path.startsWith(it.path + "/") }
      }
      UiText("${change.status.name} ${change.oldPath?.let { "$it -> " } ?: ""}${change.path}")
      if (expanded) {
        val diff = state<String?> { null }
        LaunchedEffect(oid, change.path) {
          // Old and new paths are both passed so a rename's diff covers both sides; `--format=`
          // drops the commit header, and a merge is diffed against its first parent.
          val patch = withGitRetrying(repo) { git ->
            git.run(location.directory, "show", "--format=", "-M", "--diff-merges=first-parent", oid.oid, "--", *listOfNotNull(change.oldPath, change.path).toTypedArray())
          }
          diff.update { patch }
        }
        // Header lines before the first `@@` and blank lines are dropped; nothing shows until the
        // patch arrives.
        diff.read()?.lines()?.dropWhile { !it.startsWith("@@") }?.filter { it.isNotEmpty() }?.forEach { UiText(it) }
      }
    }
  }
}
