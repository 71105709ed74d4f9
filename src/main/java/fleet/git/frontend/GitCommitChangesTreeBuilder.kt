/*
 * Builds and renders the changed-file tree of a commit's details view. The builder turns each
 * change's slash-separated path into nested folder and file nodes, or into a flat list sorted by
 * path, each with an address under the worktree. treeNodes draws those nodes with foldable
 * folders, whose folded set lives in durable state keyed by the commit list, and hands file clicks
 * to the open callback. commitInfoBody draws the commit header and flips the settings'
 * group-by-folder flag.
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
import androidx.compose.ui.unit.dp
import fleet.api.FileAddress
import fleet.compose.theme.components.GhostButton
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.modifiers.tooltip
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.git.protocol.GitFileStatus
import fleet.git.protocol.VcsCommitMeta
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.StateCell
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** A file changed by the commit shown in the details. */
data class GitCommitFile(val change: GitRevisionChange)

/**
 * A node's address is the worktree path joined with its relative path, so every node under a
 * folder shares the folder's address as a prefix.
 */
sealed interface GitCommitTreeNode {
  val name: String
  val address: FileAddress

  data class Directory(override val name: String, override val address: FileAddress, val children: List<GitCommitTreeNode>) : GitCommitTreeNode

  data class File(override val name: String, override val address: FileAddress, val file: GitCommitFile) : GitCommitTreeNode
}

/** Lays out a commit's files: as folders (folders first, then files, by name) or as a flat list of paths. */
class GitCommitChangesTreeBuilder {
  /**
   * In the flat list each node's name is its whole relative path; grouped by folder, each path is
   * split on slashes once and consumed one segment per level.
   */
  fun build(worktree: FileAddress, files: List<GitCommitFile>, byDirectory: Boolean): List<GitCommitTreeNode> =
    if (byDirectory) {
      level(worktree, "", files.map { it.change.path.split('/') to it })
    }
    else {
      files.sortedBy { it.change.path }.map { GitCommitTreeNode.File(it.change.path, address(worktree, it.change.path), it) }
    }

  /**
   * Example: a/x.kt, a/b/y.kt and z.kt give folder a (holding folder b with y.kt, then x.kt),
   * followed by file z.kt.
   */
  private fun level(worktree: FileAddress, prefix: String, entries: List<Pair<List<String>, GitCommitFile>>): List<GitCommitTreeNode> {
    // Entries with one segment left are files at this level; the rest belong to a subfolder.
    val (here, deeper) = entries.partition { it.first.size == 1 }
    // The sorted map orders folders by name; each recursion drops the folder segment and extends
    // the prefix, so addresses stay full relative paths.
    val directories = deeper.groupBy { it.first.first() }.toSortedMap().map { (name, inside) ->
      val path = prefix + name
      GitCommitTreeNode.Directory(name, address(worktree, path), level(worktree, "$path/", inside.map { it.first.drop(1) to it.second }))
    }
    // At every level, folders come before files.
    return directories + here.sortedBy { it.first[0] }.map { (parts, file) ->
      GitCommitTreeNode.File(parts[0], address(worktree, prefix + parts[0]), file)
    }
  }

  /**
   * Keeps the worktree's host and appends the path after a slash: worktree /repo and a/x.kt give
   * /repo/a/x.kt.
   */
  private fun address(worktree: FileAddress, path: String) = FileAddress(worktree.hostId, "${worktree.path}/$path")
}

/**
 * Holds the drawing lambda so a caller can run it later; content runs it against the caller's
 * context, not the one that built the model.
 */
class CommitFilesModel(private val render: NoriaContext.() -> Unit) {
  context(ctx: NoriaContext)
  fun content() = ctx.render()
}

/** The files tree; folders fold on click (kept per list), a file click opens its diff in the commit's tab. */
@Composable
internal fun NoriaContext.commitFilesModel(
  commitsList: GitCommitListEntity,
  tree: List<GitCommitTreeNode>,
  open: (WindowEntity?, List<GitCommitTreeNode.File>, Boolean) -> Unit,
): CommitFilesModel {
  // Folded folders are stored by address, so a folder path folded in one commit is also folded for
  // other commits shown in the same list.
  val collapsed = durableState(commitsList, "collapsedCommitFolders") { emptySet<FileAddress>() }
  // The window is read during composition and captured, because the click handler runs outside it.
  val window = LocalWindowEntity.current
  return CommitFilesModel {
    Column(Modifier, Arrangement.Top, Alignment.Start, true) {
      // A click opens a one-file list, passing true as the callback's third argument.
      treeNodes(tree, collapsed) { open(window, listOf(it), true) }
    }
  }
}

@Composable
private fun NoriaContext.treeNodes(nodes: List<GitCommitTreeNode>, collapsed: StateCell<Set<FileAddress>>, onFile: (GitCommitTreeNode.File) -> Unit) {
  nodes.forEach { node ->
    when (node) {
      is GitCommitTreeNode.Directory -> {
        val folded = node.address in collapsed.read()
        // A click removes the address if it is folded and adds it otherwise; a folded folder draws
        // only its own row.
        Row(Modifier.clickable({ collapsed.update { if (node.address in it) it - node.address else it + node.address } }), verticalAlignment = Alignment.CenterVertically) {
          Icon(if (folded) IconKeys.chevronRight else IconKeys.chevronDown)
          UiText(node.name)
        }
        if (!folded) {
          // Each nesting level adds 16dp of indent, because every recursive column carries this
          // padding.
          Column(Modifier.padding(start = 16.dp), Arrangement.Top, Alignment.Start, true) {
            treeNodes(node.children, collapsed, onFile)
          }
        }
      }
      is GitCommitTreeNode.File -> {
        val change = node.file.change
        Row(Modifier.clickable({ onFile(node) }), verticalAlignment = Alignment.CenterVertically) {
          UiText(node.name)
          // A change with an old path reads as a rename unless it is a copy; copies and all other
          // changes show their status name.
          UiText(if (change.oldPath != null && change.status != GitFileStatus.Copied) "Renamed from ${change.oldPath}" else change.status.name)
        }
      }
    }
  }
}

/** Opens the commit's tab with the chosen files expanded. */
internal suspend fun commitDeltasSaga(
  parent: LayoutEntity?,
  preview: Boolean,
  window: WindowEntity?,
  commit: GitCommitEntity,
  selectedItem: List<GitCommitTreeNode.File>,
) {
  // The tab is always made current; a preview tab is not stacked, and a non-preview tab is.
  commit.showCommitTab(
    Expand.Files(selectedItem.map { it.address }),
    ShowOpts(makeCurrent = true, preview = preview, stack = !preview, parent = parent, window = window),
  )
}

/**
 * Shows minutes, with no seconds and no zone.
 */
private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * The message (its first line until expanded), author, date and hash, with the expand toggle and the files'
 * group-by-folder toggle.
 */
@Composable
internal fun NoriaContext.commitInfoBody(
  commit: GitCommitEntity,
  meta: VcsCommitMeta,
  settings: GitCommitListSettingsEntity,
  pluginScope: PluginScope,
  expanded: Boolean,
  expandedState: StateCell<Boolean>,
) {
  // Trimming first keeps leading blank lines from making the collapsed first line empty.
  val message = meta.message.trim()
  Row(verticalAlignment = Alignment.CenterVertically) {
    GhostButton(
      icon = if (expanded) IconKeys.chevronDown else IconKeys.chevronRight,
      modifier = Modifier.tooltip(if (expanded) "Collapse" else "Expand"),
      onClick = { expandedState.update { !it } },
    )
    UiText(if (expanded) message else message.lines().first())
  }
  val byDirectory = settings.groupBySettings.byDirectory
  // authorTime is in epoch seconds and is shown in the system's default zone.
  val date = dateFormat.format(Instant.ofEpochSecond(meta.authorTime).atZone(ZoneId.systemDefault()))
  if (expanded) {
    UiText("${meta.author.name} <${meta.author.email}>")
    UiText(date)
    UiText(commit.id.oid)
  }
  else {
    // Collapsed, author, date and the commit's short presentation share one line; only the
    // expanded view shows the full hash.
    UiText("${meta.author.name}, $date, ${commit.presentable()}")
  }
  GhostButton(
    icon = IconKeys.folder,
    modifier = Modifier.tooltip(if (byDirectory) "Show Files as List" else "Group Files by Folder"),
    onClick = {
      pluginScope.changeAsync {
        // Stores the negation of the value read at composition, so a click always flips what the
        // button currently displays.
        settings[GitCommitListSettingsEntity.groupBySettingsAttr] = GroupBySettings(!byDirectory)
      }
    },
  )
}
