/*
 * Keeps a Git commit list entity filled with a linear commit graph and shows it as a list of rows.
 * `loadCommits` fetches commits in batches through `fetchCommits` and passes them to
 * `updateGraphPresentation`, which assigns each commit a node kind and upserts it into the DB.
 * After each batch it writes the growing presentation back to the entity and sets the loading flag
 * while it works. `commitsModel` reads that presentation to build the list model, and draws each
 * row with `commit` and `graphNode`. Composing the last row asks the caller for more commits, and
 * activating rows opens a commit tab through `showCommitTab`.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.api.FileAddress
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.defaultIconSize
import fleet.compose.theme.components.itemCellColors
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.FilesKeyboardNavigation
import fleet.frontend.FleetFrontendSettingsKeys
import fleet.frontend.actions.windowEntity
import fleet.frontend.core.frontendDbStorageKey
import fleet.frontend.editor.EditorSettingsKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.settings.queryFrontendSettings
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.GitRef
import fleet.git.protocol.Oid
import fleet.git.protocol.VcsCommit
import fleet.git.protocol.VcsGraphQuery
import fleet.git.protocol.message
import fleet.kernel.Durable
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.max

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

import noria.NoriaContext
import noria.remember
import noria.ui.components.list.ListItemOpts
import noria.ui.components.list.ListState
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.LocalListSpacing
import noria.ui.components.list.defaultListCellModifier
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.core.ActionContextCollector
import noria.ui.core.FadeOptions
import noria.ui.core.actionContextCollector
import noria.ui.events.HandlerScope

/**
 * Creates the entity with an empty presentation, so `isFinished` is false and the first load can
 * start; the path filter falls back to All, and the author filter always starts as All.
 */
fun ChangeScope.createCommitList(
  repository: RepositoryEntity,
  ref: GitRefEntity? = null,
  pathFilter: GitPathFilter? = null,
  commitHint: GitRef.Commit? = null,
) : GitCommitListEntity = new(GitCommitListEntity) {
  it[GitCommitListEntity.repositoryAttr] = repository
  it[GitCommitListEntity.presentationAttr] = CommitGraphLinearPresentation.empty()
  it[GitCommitListEntity.loadingCommitsAttr] = false
  it[GitCommitListEntity.refAttr] = ref
  it[GitCommitListEntity.pathFilterAttr] = pathFilter ?: GitPathFilter.All
  it[GitCommitListEntity.authorFilterAttr] = GitAuthorFilter.All
  // With a commit hint, the text filter starts as that commit's oid string; otherwise it is empty.
  it[GitCommitListEntity.textFilterAttr] = commitHint?.oid?.oid ?: ""
  it[GitCommitListEntity.commitHintAttr] = commitHint
}

/**
 * Counts every row in the presentation, including rows whose commit entity no longer exists, which
 * `commitsModel` filters out.
 */
inline val GitCommitListEntity.size: Long get() = presentation.result.size()

/**
 * Returns true once the last row is tagged Last or Only; an empty result gives null here and so
 * counts as unfinished.
 */
private fun CommitGraphLinearPresentation.isFinished(): Boolean {
  val last = result.lastOrNull()?.second?.kind
  return last == CommitNodeOrder.Last || last == CommitNodeOrder.Only
}

/**
 * The settings entity starts with default grouping and carries the frontend DB storage key through
 * `Durable`.
 */
fun ChangeScope.createCommitListSettings(): GitCommitListSettingsEntity {
  return new(GitCommitListSettingsEntity) {
    it[GitCommitListSettingsEntity.groupBySettingsAttr] = GroupBySettings()
    it[Durable.storageKeyAttr] = frontendDbStorageKey
  }
}

@Composable
fun NoriaContext.commitsModel(
  pluginScope: PluginScope,
  parent: LayoutEntity?,
  commitsList: GitCommitListEntity,
  commitViewOptions: CommitViewOptions,
  selection: Oid? = null,
  fetch: () -> Unit,
): CommitsModel {
  // rows whose commit entity is gone are not shown
  val linear = commitsList.presentation.result.filter { it.first.exists() }
  // The list state is kept per commit list under a fixed key, so `selection` only seeds it when
  // the state is first created.
  val listState = durableState(commitsList, "commitsListState") { ListState(selection) }
  val listSize = linear.size
  // Rows are selectable only when the files keyboard navigation setting is Select.
  val filesKeyboardNavigation = queryFrontendSettings(FleetFrontendSettingsKeys.filesKeyboardNavigation) == FilesKeyboardNavigation.Select
  val listItemSpacing = defaultListItemSpacing()
  val islandBackground = theme[ThemeKeys.islandBackground]

  val options = ListViewOptions(
    hoverable = false,
    scrollToSelection = false,
    fileScrollBar = true,
    selectable = filesKeyboardNavigation,
    useListContainerPaddings = true,
    canHaveMultipleOpenColumns = true,
    fade = FadeOptions(islandBackground, PaddingValues(bottom = 16.dp), null),
    listItemSpacing = listItemSpacing,
  )

  // The first index callback opens a regular tab and the second opens a preview tab; rows are
  // keyed by commit entity id.
  val commits = listModel(
    listSize,
    listState,
    options,
    { indices ->
      showCommitTab(pluginScope, commitsList.repository.worktree, indices.map { linear[it].first }, parent, false)
    },
    { indices ->
      showCommitTab(pluginScope, commitsList.repository.worktree, indices.map { linear[it].first }, parent, true)
    },
    { listItemOpts ->
      val index = listItemOpts.index
      // the last loaded row asks for the next batch
      if (index == linear.size - 1) {
        // This runs each time the last row is composed, so `fetch` is called again whenever that
        // row recomposes.
        fetch()
      }
      val (entity, presentation) = linear[index]
      commit(pluginScope, entity, presentation, listItemOpts, commitViewOptions)
    },
    { linear[it].first.id },
  )
  return CommitsModel(commitsList, commits, listState)
}

/**
 * Only the first of the given commits is shown; an empty list does nothing.
 */
internal fun HandlerScope.showCommitTab(
  pluginScope: PluginScope,
  address: FileAddress,
  commits: List<GitCommitEntity>,
  parent: LayoutEntity?,
  isPreview: Boolean,
) {
  if (commits.isEmpty()) return

  val windowEntity = actionContext.windowEntity
  val commit = commits.first()

  pluginScope.saga(windowEntity, commit) {
    val repo = commit.repository
    // Revision changes are loaded before the preview check, so they are loaded even when no
    // preview tab opens.
    loadRevisionChanges(pluginScope, repo, repo.worktree, GitDiffTarget.Commit(commit.id))

    // a preview tab is only opened when preview tabs are enabled in the editor settings
    if (isPreview && !queryFrontendSettings(EditorSettingsKeys.previewTab)) return@saga

    // A regular tab is stacked and a preview tab is not; either one becomes current in the
    // action's window.
    commit.showCommitTab(address, ShowOpts(
      makeCurrent = true,
      preview = isPreview,
      stack = !isPreview,
      parent = parent,
      window = windowEntity,
    ))
  }
}

@Composable
fun NoriaContext.commit(
  pluginScope: PluginScope,
  commit: GitCommitEntity,
  presentation: CommitNodePresentation,
  listItemOptions: ListItemOpts,
  viewOptions: CommitViewOptions,
) {
  // The row shows the graph node, a 7dp gap, and then the first line of the message, with the full
  // trimmed message as its tooltip.
  val colors = itemCellColors(listItemOptions)
  with(listItemOptions) {
    Row(
      defaultListCellModifier(colors, hasSelectionBelow = hasSelectionBelow, hasSelectionAbove = hasSelectionAbove)
        .fillMaxSize(),
      verticalAlignment = Alignment.CenterVertically,
      spacing = true,
      content = {
        graphNode(presentation, viewOptions.color)
        Spacer(Modifier.width(7.dp))

        val meta = commit.meta
        if (meta != null) {
          // The collector gathers the row's action context so the context menu can act on it.
          val collector = remember { ActionContextCollector() }
          Column(
            Modifier
              .fillMaxSize()
              .padding(vertical = 6.dp)
              .tooltip(meta.message.trim())
              .actionContextCollector(collector)
              .menu { commitContextMenu(collector, commit, pluginScope, viewOptions) }
          ) {
            UiText(meta.message.lines().first(), colors.text)
          }
        }
        else {
          // no metadata loaded: only the commit id is shown
          UiText(commit.id.oid, colors.text)
        }
      }
    )
  }
}

/**
 * Moves fetched commits through the graph's queue and adds at most `maxToAdd` new nodes; commits
 * still queued stay in the returned graph for the next call.
 */
private suspend fun updateGraphPresentation(
  repository: RepositoryEntity,
  graph: CommitGraphLinearPresentation,
  newCommits: List<FetchedCommit>,
  maxToAdd: Int,
): CommitGraphLinearPresentation {
  val processQueue = graph.queue
  var offset = 0L
  newCommits.forEach {
    // The stored offset becomes the largest `logOffset` among the new commits, or 0 when none were
    // fetched.
    offset = max(offset, it.logOffset)
    processQueue.add(it)
  }

  var result = graph.result.linear()
  val visited = graph.visited.builder()
  val added = mutableListOf<Pair<VcsCommit, CommitNodePresentation>>()

  while (!processQueue.isEmpty() && added.size < maxToAdd) {
    // When nothing new was fetched and the only queued item is a revision fetched on its own, the
    // loop stops instead of adding that revision alone.
    if (newCommits.isEmpty() && processQueue.size == 1) {
      val commitInfo = processQueue.peek()!!
      if (commitInfo.fetchedAsSingleRevision) {
        break
      }
    }
    val current = processQueue.poll()!!.commit
    // `visited` skips commits already placed, for example a hinted revision that the log returns
    // again.
    if (!visited.contains(current.oid)) {
      visited.add(current.oid)
      val parentsCount = current.parents.size
      // The very first node is Only if it has no parents and First otherwise; any later node
      // without parents is Last. A commit with two or more parents is drawn as a merge.
      val commitDrawInfo = when {
        parentsCount == 0 && result.isEmpty() && added.isEmpty() -> CommitNodeOrder.Only
        result.isEmpty() && added.isEmpty() -> CommitNodeOrder.First
        parentsCount == 0 -> CommitNodeOrder.Last
        else -> CommitNodeOrder.Regular
      }
      added.add(current to CommitNodePresentation(commitDrawInfo, parentsCount > 1))
    }
  }
  // commits are written to the DB in chunks of 10
  added.chunked(10).forEach { changeset ->
    change {
      changeset.forEach { (commit, presentation) ->
        set(repository, RepositoryEntity.authorsAttr, repository.authors.add(commit.meta.author))
        val created = upsertCommit(repository, commit)
        result = result.addLast(created to presentation)
      }
    }
  }

  // The persistent list and set are frozen and stored in a copy of the graph, together with the
  // shared queue and the new offset.
  return graph.copy(result.forked(), processQueue, visited.build(), offset)
}

/**
 * Loads up to `count` commits in batches of at most 100; for example, a count of 250 gives batches
 * of 100, 100 and 50, unless the graph finishes first.
 */
suspend fun loadCommits(
  gitCommitList: GitCommitListEntity,
  count: Int,
  isSingleBatch: Boolean,
  queryBuilder : () -> VcsGraphQuery,
) {
  // The loading flag stays true until the final write below.
  change { set(gitCommitList, GitCommitListEntity.loadingCommitsAttr, true) }

  var currentGraph = gitCommitList.presentation
  var added = 0
  var batchSize = 0
  var commitsAdded = 0

  while (added < count && !currentGraph.isFinished()) {
    batchSize = minOf(100, count - added)
    currentGraph = gitCommitList.run {
      val fetched = fetchCommits(repository, queryBuilder(), batchSize)
      updateGraphPresentation(repository, currentGraph, fetched, batchSize).also {
        // The number of commits added is the growth in result size, which can be less than the
        // batch because of duplicates or the queue limit.
        commitsAdded = (it.result.size() - currentGraph.result.size()).toInt()
        added += commitsAdded
      }
    }

    // The partial presentation is published after each batch, so the list grows while loading.
    change { set(gitCommitList, GitCommitListEntity.presentationAttr, currentGraph) }

    // A short batch, for example 40 added out of 100, or a single batch that delivered all it
    // asked for, means the history has ended.
    if (commitsAdded < batchSize || (commitsAdded == count && isSingleBatch)) {
      // nothing more to load: the last loaded node ends the graph
      currentGraph.result.let {
        if (it.size() > 0) {
          val last = it.last()
          // The last row is tagged again as Last, or as Only when it is the sole row, so
          // `isFinished` reports true afterwards.
          val kind = if (it.size() > 1) CommitNodeOrder.Last else CommitNodeOrder.Only

          currentGraph = currentGraph.copy(
            result = it.removeLast().addLast(last.copy(second = last.second.copy(kind = kind)))
          )
        }
      }
      break
    }
  }

  change {
    set(gitCommitList, GitCommitListEntity.presentationAttr, currentGraph)
    set(gitCommitList, GitCommitListEntity.loadingCommitsAttr, false)
  }
}

private suspend fun fetchCommits(
  repo: RepositoryEntity,
  query: VcsGraphQuery,
  count: Int,
): List<FetchedCommit> = withGitRetrying(repo) { git ->
  val result = ArrayList<FetchedCommit>()
  // on the first page, a text that names a revision reachable from the ref puts that revision first
  if (query.text.isNotEmpty() && query.fromOffset == 0L) {
    // On the first page, a non-empty query text that resolves to a revision reachable from the ref
    // is put ahead of the log results at offset 0.
    git.revisionOrNull(repo.worktree, query.text)?.let { revision ->
      if (git.isAncestor(repo.worktree, revision.oid.oid, query.ref.toGit())) {
        result.add(FetchedCommit(revision, 0L, fetchedAsSingleRevision = true))
      }
    }
  }
  // Log results keep the offsets the log reports for them, and those offsets feed the offset
  // stored in the presentation.
  result.addAll(git.log(repo, query, count).map { (commit, logOffset) -> FetchedCommit(commit, logOffset, false) }.toList())
  result
}

@Composable
fun NoriaContext.graphNode(
  presentation: CommitNodePresentation,
  nodeColor: Color,
  customIcon: ThemeKey<String>? = null,
) {
  val kind = presentation.kind
  val listSpacing = LocalListSpacing.current
  // The node radius is half the icon height when a custom icon is given, and 4dp otherwise.
  val iconSizeOrNull = customIcon?.let { defaultIconSize }
  Box {
    val radius = iconSizeOrNull?.height?.div(2) ?: 4.dp
    // Without an icon, the center sits 32dp from the top of the row.
    val top = 28.dp + radius
    Canvas(Modifier.width(16.dp).fillMaxHeight()) {
      val center = Offset(size.width / 2, top.toPx())
      val strokeWidth = 2.dp.toPx()
      // line up to the newer commit
      if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.Last) {
        // Lines reach `listSpacing` beyond the row edges, so they meet the lines of the
        // neighbouring rows across the gap.
        drawLine(nodeColor, Offset(center.x, -listSpacing.toPx()), Offset(center.x, center.y - radius.toPx()), strokeWidth)
      }
      // line down to the older commit
      if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.First) {
        drawLine(nodeColor, Offset(center.x, center.y + radius.toPx()), Offset(center.x, size.height + listSpacing.toPx()), strokeWidth)
      }
      // an icon is drawn instead of the dot
      if (customIcon == null) {
        // A merge commit is drawn as a hollow ring, and any other commit as a filled dot.
        if (presentation.isMerge) {
          drawCircle(nodeColor, radius.toPx(), center, style = Stroke(strokeWidth))
        }
        else {
          drawCircle(nodeColor, radius.toPx(), center)
        }
      }
    }

    if (customIcon != null) {
      Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopCenter) {
        // The top padding of `top - radius` puts the icon's center on the same point as the lines'
        // center.
        Icon(customIcon, Modifier.padding(top = top - radius))
      }
    }
  }
}
