/*
 * Builds the commit area of the changes tab and runs the commit and amend flows behind it. The
 * message shown comes from the tab's commit editor document. Toggling amend first writes the flag
 * into the changes view settings, then rebuilds the amend state. The amend state is a
 * GitAmendState holding synthetic FileStatusEntity rows for files of the last commit that have no
 * change of their own. A commit takes the checked files per repository. Only after at least one
 * commit has gone through does it clear the message and turn amend off, which also drops every
 * amend state.
 */
package fleet.git.frontend

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.setDocumentText
import fleet.api.FileAddress
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.checkbox.CheckboxState
import fleet.compose.theme.components.checkbox.TriStateCheckbox
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import noria.NoriaContext
import java.io.File

/**
 * The commit message (the tab's commit editor), the amend switch and the commit button; the commit
 * takes the selected (staged) files, and may take none when amending.
 */
@Composable
fun NoriaContext.GitCommitSection(
  pluginScope: PluginScope,
  tab: GitDiffTabEntity,
  focusRequester: FocusRequester,
  selectedCount: Int,
  changes: List<FileStatusEntity>,
  changedByFilePath: Map<FileAddress, FileStatusEntity>,
  settings: CommitSettings,
  amendStates: Map<FileAddress, GitAmendState>,
) {
  val message = tab.commitEditor.document.text
  Column(Modifier.padding(8.dp).focusRequester(focusRequester)) {
    // An empty message shows a tertiary-colored placeholder in place of the text.
    UiText(message.ifEmpty { "Commit message" }, color = theme[if (message.isEmpty()) ThemeKeys.textTertiary else ThemeKeys.textPrimary])
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      // The checkbox and the label share this action. setAmend must commit first, because
      // loadAmendState rereads the amend flag from the store and returns without loading when it
      // is off.
      val toggleAmend = {
        pluginScope.saga {
          change { setAmend(!settings.amend) }
          (tab.selectedRepository?.let(::repositoryOf) ?: repositories().firstOrNull())?.let { loadAmendState(it) }
        }
      }
      TriStateCheckbox(
        state = if (settings.amend) CheckboxState.Checked else CheckboxState.Unchecked,
        onClick = { toggleAmend() },
        enabled = true,
      )
      UiText("Amend", modifier = Modifier.clickable { toggleAmend() })
    }
    // A blank message such as "  " always disables the button. With amend on and nothing selected,
    // it stays enabled because the commit then amends with what is already staged.
    val enabled = message.isNotBlank() && (selectedCount > 0 || settings.amend)
    val label = if (settings.amend) "Amend Commit" else "Commit"
    if (enabled) {
      UiText(label, modifier = Modifier.clickable {
        pluginScope.saga { commitSelected(tab, changes, settings.amend) }
      })
    }
    else {
      UiText(label, color = theme[ThemeKeys.textTertiary])
    }
  }
}

fun ChangeScope.setAmend(amend: Boolean) {
  val settings = ChangesViewSettingsEntity.single()
  // Settings that were never written start from CommitSettings(false), so only the amend flag
  // changes.
  settings[ChangesViewSettingsEntity.commitSettingsAttr] = (settings.commitSettings ?: CommitSettings(false)).copy(amend = amend)
  // Turning amend off drops the amend state of every repository, not only the selected one.
  if (!amend) repositories().forEach { dropAmendState(it) }
}

/**
 * Each delta's status is the synthetic FileStatusEntity made by loadAmendState, so it is deleted
 * along with the state.
 */
internal fun ChangeScope.dropAmendState(repository: RepositoryEntity) =
  GitAmendState.all().filter { it.repository == repository }.forEach { state ->
    state.changes.forEach { delete(it.status as FileStatusEntity) }
    delete(state)
  }

/** With amend on, the files of [repository]'s last commit that have no change of their own now become its amend state. */
suspend fun loadAmendState(repository: RepositoryEntity) {
  // A head branch with no commits gives null and ends the load before any change.
  val head = repository.head.commit()
  val files = head?.takeIf { ChangesViewSettingsEntity.single().commitSettings?.amend == true }
    ?.let { revisionFiles(repository, repository.worktree, it.id.oid) } ?: return
  change {
    // Dropping first removes the old synthetic statuses, so they are not counted as real changes
    // in the set built next.
    dropAmendState(repository)
    val changed = FileStatusEntity.all().filter { it.repository == repository }.map { it.address }.toSet()
    new(GitAmendState) {
      it[GitAmendState.RepositoryAttr] = repository
      it[GitAmendState.ChangesAttr] = files
        .map { file -> FileAddress(repository.worktree.hostId, File(repository.worktree.path, file.path).path) to file.status }
        .filter { (address, _) -> address !in changed }
        .map { (address, status) ->
          GitAmendedChangesDelta(new(FileStatusEntity) { s ->
            s[FileStatusEntity.addressAttr] = address
            s[FileStatusEntity.repositoryAttr] = repository
            s[FileStatusEntity.stagedAttr] = status
          })
        }
      it[GitAmendState.IsLoadedAttr] = true
    }
  }
}

/**
 * Commits the selected files of each repository with the tab's message (with [amend] and nothing
 * selected, amends the selected repository's last commit with what is staged), then clears the
 * message and turns amend off.
 */
suspend fun commitSelected(tab: GitDiffTabEntity, changes: List<FileStatusEntity>, amend: Boolean) {
  val message = tab.commitEditor.document.text.trim()
  // Both checked and partly checked files count. With nothing checked and amend on, the selected
  // or first repository gets an empty file list; otherwise the map is empty and nothing is
  // committed.
  val selected = changes.filter { it.toCheckboxState() != CheckboxState.Unchecked }.groupBy { it.repository }
    .ifEmpty { if (amend) listOfNotNull(tab.selectedRepository?.let(::repositoryOf) ?: repositories().firstOrNull()).associateWith { emptyList() } else emptyMap() }
  var committed = false
  for ((repository, files) in selected) {
    repository.withGitOrNotification("commit") { git ->
      git.commit(repository.worktree, message, files.map { relativePath(repository, it.address) }, amend)
      // This is set only after a git.commit call has returned inside the block.
      committed = true
    }
    // Each repository is refreshed whether or not its commit went through.
    refreshChanges(repository)
  }
  if (committed) {
    change {
      setDocumentText(tab.commitEditor.document, "")
      setAmend(false)
    }
  }
}
