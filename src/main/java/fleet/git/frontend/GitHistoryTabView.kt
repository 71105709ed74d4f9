package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import com.jetbrains.rhizomedb.exists
import fleet.common.topology.Filesystem
import fleet.compose.foundation.defaultFocusOnEnter
import fleet.compose.theme.getTheme
import fleet.compose.theme.keys.ThemeKeys
import fleet.frontend.icons.IconKeys
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.tab
import fleet.frontend.layout.tabGroup
import fleet.frontend.layout.toToolPosition
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.db.durableState
import fleet.git.protocol.Oid
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.util.channels.channels
import noria.NoriaContext
import noria.memo
import noria.readNonReactive
import noria.state
import noria.ui.withModifier
import noria.ui.components.TextInput
import noria.ui.components.TextInputModel
import noria.ui.components.createTextInputData
import noria.ui.components.defaultTextInputStyle
import noria.ui.components.errorTextInputStyle
import noria.ui.components.textInputModel
import noria.ui.components.list.ListViewOptions
import noria.ui.components.list.SpeedSearchOptions
import noria.ui.components.list.defaultListItemSpacing
import noria.ui.components.list.listModel
import noria.ui.components.list.listView
import noria.ui.components.split.SplitDirection
import noria.ui.core.focusData
import noria.ui.core.focusNode
import noria.ui.core.testData

/**
 * Builds the history tab as a themed column whose children come from selectionHandler. Everything
 * it passes down is derived here: the split state, the split direction, the memoized model and the
 * selected commits. The same focus requester is given to the column's defaultFocusOnEnter and to
 * selectionHandler, so both refer to one focus target.
 */
@Composable
fun NoriaContext.gitLogView(
    pluginScope: PluginScope,
    tab: GitHistoryTabEntity,
    list: GitCommitListEntity,
) {
    val commitsViewFocusRequester = remember { FocusRequester() }

    Column(
        modifier = Modifier
            .background(getTheme()[ThemeKeys.islandBackground])
            .fillMaxHeight(1f)
            .defaultFocusOnEnter(commitsViewFocusRequester)
    ) {

        // Keyed by the tab entity and the fixed string, so each history tab keeps its own split
        // value, and splitStateDefault supplies the value only when none is held yet.
        val splitState = durableState(tab, "gitLogSplitState") {
            splitStateDefault()
        }

        // Tabs docked in the bottom panel split side by side, everywhere else top to bottom
        val direction = when (tab.position) {
            // A tab whose position resolves to null, for example one with no tab group, matches
            // none of these cases and falls to the else branch, giving VERTICAL.
            ToolPosition.BottomPanel,
            ToolPosition.BottomPanelLeft,
            ToolPosition.BottomPanelRight -> SplitDirection.HORIZONTAL
            else -> SplitDirection.VERTICAL
        }

        // The model is built inside memo, and only its listState is read reactively below, so
        // selection changes recompose this view and the selected commits are recomputed.
        val model = memo {
            gitLogModelState(
                pluginScope = pluginScope,
                tab = tab,
                list = list,
            )
        }

        // Every selection item is cast to Oid, so a non-Oid item would throw here. mapNotNull
        // drops Oids that have no GitCommitEntity, so selectedCommits can be shorter than the
        // selection or empty.
        val selectedCommits = model.listState.read().selection.mapNotNull {
            entityOnNonUniqueAttribute(GitCommitEntity.idAttr, it as Oid)
        }

        // The focusData lambda captures the selectedCommits computed in this composition, so focus
        // consumers see the same commits that selectionHandler lays out.
        withModifier(
            Modifier.focusGroup()
                .focusData { focusDataHandler(list, selectedCommits) }
        ) {
            selectionHandler(
                direction = direction,
                splitState = splitState,
                pluginScope = pluginScope,
                list = list,
                tab = tab,
                model = model,
                commitsViewFocusRequester = commitsViewFocusRequester,
                selectedCommits = selectedCommits,
            )
        }
    }
}

/**
 * Only the text filter is seeded from the entity (list.textFilter). The path, author and branch
 * states always start from their empty values, whatever filters the list entity currently holds.
 */
@Composable
private fun NoriaContext.emptyFiltersState(list: GitCommitListEntity) =
    FiltersState(
        state { createTextInputData(list.textFilter) },
        state { emptyPathFilter() },
        state { emptyAuthorFilter() },
        state { emptyBranchFilter() }
    )

/**
 * Copies only the text input's content into the list entity, then runs custom in the same change
 * scope. If the list entity no longer exists, neither the write nor custom happens.
 */
internal fun ChangeScope.applyFilters(list: GitCommitListEntity, filtersState: FiltersState, custom: (() -> Unit)? = null) {
    if (list.exists()) {
        // Writing textFilterAttr changes list.textFilter, which is one of the LaunchedEffect keys
        // in gitLogModel, so the commit log refresh restarts with the new text.
        list[GitCommitListEntity.textFilterAttr] = filtersState.textFilter.readNonReactive().content
        custom?.invoke()
    }
}

/**
 * Lays out the filter area: an optional repository row, the commit search input, and the path,
 * author and branch buttons. All of them share one FiltersState.
 */
@Composable
internal fun NoriaContext.filtersView(
    pluginScope: PluginScope,
    list: GitCommitListEntity,
    filters: GitHistoryTabFiltersStateEntity,
) {
    val repositories = repositories()
    Column(
        Modifier
            .focusGroup()
            .padding(start = 6.dp, end = 6.dp, bottom = 2.dp),
        Arrangement.Top,
        Alignment.Start,
        true,
    ) {
        // The repository selector and its spacer appear only when more than one repository is
        // known. With zero or one repository the column starts directly with the search input.
        if (repositories.size > 1) {
            Row {
                repositoryFilterRow(pluginScope, list, filters)
            }
            Spacer(Modifier.height(4.dp))
        }

        // The one FiltersState instance is handed to the text input handler and all three filter
        // buttons, so each of them reads and writes the same states.
        val filtersState = emptyFiltersState(list = list)

        TextInput(
            model = textInputModel(filtersState.textFilter) {
                textFilterHandler(
                    pluginScope = pluginScope,
                    list = list,
                    filtersState = filtersState,
                )
            },
            iconKey = IconKeys.search,
            title = "Search commits",
        )
        Spacer(Modifier.height(4.dp))

        // The three button lambdas become the measurables in this order, path then author then
        // branch, and filtersMeasure positions them using that order.
        Layout(
            listOf(
                {
                    pathFilterButton(
                        list = list,
                        pluginScope = pluginScope,
                        filtersState = filtersState,
                    )
                },
                {
                    authorFilterButton(
                        list = list,
                        pluginScope = pluginScope,
                        filtersState = filtersState,
                    )
                },
                {
                    branchFilterButton(
                        list = list,
                        pluginScope = pluginScope,
                        filtersState = filtersState,
                    )
                },
            ),
            Modifier.testData(GitLogViewTestKeys.filtersFocus, focusNode),
        ) { measurables, constraints ->
            filtersMeasure(measurables, constraints)
        }
    }
}

/**
 * Shows the recent-paths list with a path text input as its header and returns that input's model
 * to the caller. It throws at once if no Filesystem is registered for the repository worktree's
 * host.
 */
@Composable
internal fun NoriaContext.pathFilterPopup(
    pluginScope: PluginScope,
    list: GitCommitListEntity,
    filtersState: FiltersState,
): TextInputModel {
    val repoAddress = list.repository.worktree
    val fsService = Filesystem.lookup(repoAddress.hostId) ?: error("Unable to find FsApi for repository $repoAddress")
    // Recent paths are stored per list entity, and initialRecentPaths fills them only the first
    // time; the list below sizes itself from the value read in this composition.
    val recentPathsState = durableState(list, "recentPathsFilter") {
        initialRecentPaths(list)
    }
    val recentPaths = recentPathsState.read()
    // The flag is handed to pathFilterHandler; while it is true the header input is drawn with the
    // error style instead of the default one.
    val errorState = state { false }

    val textInputModel = textInputModel(filtersState.pathFilter) {
        pathFilterHandler(
            pluginScope = pluginScope,
            repoAddress = repoAddress,
            fsService = fsService,
            errorState = errorState,
            list = list,
            filtersState = filtersState,
            recentPaths = recentPaths,
            recentPathsState = recentPathsState,
        )
    }

    val textInputStyle = if (errorState.read()) errorTextInputStyle() else defaultTextInputStyle()

    val listModel = listModel(
        listSize = recentPaths.size,
        options = ListViewOptions(
            cycleScrolling = false,
            selectFirstOnUpdate = true,
            singleSelection = true,
            speedSearchOptions = SpeedSearchOptions.Custom(
                state = state { listModelDefault() },
                stringProvider = textInputModel.state,
                filterItems = false,
            ),
            itemSpacing = defaultListItemSpacing(),
        ),
        onSelect = { index, item ->
            pathListSelectHandler(pluginScope, list, index, item)
        },
    ) { index, item ->
        pathListItemHandler(recentPaths, repoAddress, index, item)
    }

    listView(
        model = listModel,
        modifier = filterPopupStyleModifier()
            .padding(vertical = 8.dp)
            .focusProperties { focusPropertiesDefault() },
        header = {
            pathListContent(textInputModel, textInputStyle)
        },
        listGroup = true,
    )
    return textInputModel
}

/**
 * Author choices are the defaults followed by the fetched authors. The defaults are All, plus Me
 * only when the repository has a gitUser; the same defaults list is also passed to
 * authorFilterSelect.
 */
@Composable
internal fun NoriaContext.authorFilterPopup(
    pluginScope: PluginScope,
    list: GitCommitListEntity,
    filtersState: FiltersState,
) {
    Column(filterPopupStyleModifier(), Arrangement.Top, Alignment.Start, true) {
        val currentUser = list.repository.gitUser
        val defaults = listOf(
            GitAuthorFilter.All,
            currentUser?.let { GitAuthorFilter.Me(it.name, it.email) },
        ).filterNotNull()
        val fetchedAuthors = memo { fetchedAuthorsFor(list, currentUser) }
        filteringList(
            selector = filtersState.authorFilter,
            defaultValues = defaults + fetchedAuthors,
            title = "Author",
            labelProvider = { it.authorFilterLabel() },
            onSelect = { newFilter -> authorFilterSelect(newFilter, pluginScope, defaults, list, filtersState) },
        )
    }
}

@Composable
internal fun NoriaContext.branchFilterPopup(
    pluginScope: PluginScope,
    list: GitCommitListEntity,
    filtersState: FiltersState,
) {
    // Local branches come first, then remote ones, and this combined order is the order shown in
    // the list.
    val repo = list.repository
    val branches = localBranches(repo) + remoteBranches(repo)
    Column(filterPopupStyleModifier(), Arrangement.Top, Alignment.Start, true) {
        filteringList(
            selector = filtersState.branchesFilter,
            defaultValues = branches,
            title = "Branch",
            labelProvider = { it.branchLabel(repo) },
            onSelect = { newFilter -> branchSelect(newFilter, pluginScope, list, repo, filtersState) },
        )
    }
}

/**
 * Shows the first selected commit's info above its changed-file tree. selectedCommits must be
 * non-empty, because first() throws on an empty list. When findChanges returns null or has no
 * changes, the tree is built from an empty file list.
 */
@Composable
internal fun NoriaContext.commitDeltasView(
    pluginScope: PluginScope,
    parent: LayoutEntity?,
    commitsList: GitCommitListEntity,
    selectedCommits: List<GitCommitEntity>,
    settings: GitCommitListSettingsEntity,
) {
    val commit = selectedCommits.first()

    val files = findChanges(commitsList.repository, commit)
        ?.changes
        ?.map {
            GitCommitFile(it)
        }
        ?: emptyList()

    val tree = GitCommitChangesTreeBuilder().build(
        commitsList.repository.worktree,
        files,
        settings.groupBySettings.byDirectory,
    )

    // Each request from the file model starts a saga scoped to the commit, passing along the
    // window, selected items and preview flag it received.
    val commitFilesModel = commitFilesModel(commitsList, tree) { window, selectedItems, preview ->
        pluginScope.saga(commit) {
            commitDeltasSaga(
                parent = parent,
                preview = preview,
                window = window,
                commit = commit,
                selectedItem = selectedItems,
            )
        }
    }

    Column(Modifier.focusGroup().fillMaxWidth(), Arrangement.Top, Alignment.Start, true) {
        commitInfo(
            pluginScope = pluginScope,
            commit = commit,
            settings = settings,
        )
        Spacer(Modifier.height(8.dp))

        // Weight 1 gives the file tree all height left after the commit info, which is capped at
        // 200dp, and the 8dp spacer.
        withModifier(Modifier.weight(1f)) {
            commitFilesModel.content()
        }
    }
}

@Composable
private fun NoriaContext.commitInfo(
    pluginScope: PluginScope,
    commit: GitCommitEntity,
    settings: GitCommitListSettingsEntity,
) {
    // The expanded flag is keyed by the commit entity and a string containing its id, so each
    // commit remembers its own expanded state.
    val expandedState =
        durableState(commit, "info-expanded-${commit.id}") { false }
    val expanded = expandedState.read()
    // The !! makes commit meta a precondition: a commit entity without meta throws here.
    val meta = commit.meta!!
    withModifier(Modifier.heightIn(max = 200.dp)) {
        Column(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp, end = 12.dp),
            Arrangement.Top,
            Alignment.Start,
            true,
        ) {
            commitInfoBody(commit, meta, settings, pluginScope, expanded, expandedState)
        }
    }
}

/**
 * Builds the commits model and keeps a background refresh running. The LaunchedEffect is cancelled
 * and relaunched whenever the repository, the ref, the ref's commit or any of the three filters
 * changes. Its body holds the receiving end of a Unit channel, and the model's callback sends into
 * the other end.
 */
@Composable
fun NoriaContext.gitLogModel(
    pluginScope: PluginScope,
    parent: LayoutEntity?,
    list: GitCommitListEntity,
): CommitsModel {
    // The channel pair is created once with remember, so every recomposition uses the same sender
    // and the running refresh body keeps reading from the same receiver.
    val (send, recv) = remember { channels<Unit>() }
    val ref = list.refOrHead()

    LaunchedEffect(
        list.repository, ref, ref.commit(),
        list.pathFilter, list.authorFilter, list.textFilter
    ) {
        // The refresh body runs inside withEntities for the list, its repository and the ref, so
        // it works only with those entities.
        withEntities(list, list.repository, ref) {
            gitLogRefreshBody(ref, recv, list)
        }
    }

    val options = CommitViewOptions(getTheme()[ThemeKeys.textTertiary], true, null)

    return commitsModel(
        pluginScope,
        parent,
        list,
        options,
        list.commitHint?.oid,
    ) {
        // trySend does not suspend, and its result is ignored, so the callback returns at once
        // whether or not the signal was accepted.
        send.trySend(Unit)
    }
}

internal const val logViewPageSize: Int = 100

/**
 * The chain yields null when there is no view entity, no tab for it, or no tab group, and the
 * split direction in gitLogView treats null as VERTICAL.
 */
private val GitHistoryTabEntity.position: ToolPosition?
    get() = viewEntity(this)?.let { viewEntity ->
        tab(viewEntity)?.let { tabEntity ->
            tabEntity.tabGroup?.toToolPosition()
        }
    }

internal val FilterHeight = 28.dp
