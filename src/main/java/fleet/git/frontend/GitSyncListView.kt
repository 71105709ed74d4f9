/*
 * Draws a Git sync panel that compares a branch's local commit list with its remote counterpart.
 * syncView takes both lists from a GitSyncListsEntity and builds a CommitsModel for each through
 * syncListModel. syncListModel starts a background effect that refreshes the list against the
 * opposite list whenever either branch head changes. The panel shows a header: pull/push controls
 * when an upstream and a remote list both exist, or actions for a branch with no upstream
 * otherwise. Below that come an optional repository picker and the Incoming and Outgoing lists,
 * each drawn by SyncListView with an expand state that is persisted per list.
 */
package fleet.git.frontend

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.rhizomedb.takeIfExists
import fleet.compose.theme.components.UiText
import fleet.compose.theme.components.buttonStyle
import fleet.compose.theme.keys.TextStyleKeys
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.theme
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.navigation.viewEntity
import fleet.frontend.ui.db.durableState
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.plugins.PluginScope
import fleet.kernel.withEntities
import noria.NoriaContext
import noria.ui.components.list.listView
import noria.ui.core.focusNode
import noria.ui.core.testData
import noria.ui.withModifier

/**
 * Resolves the list's ref to its branch; the !! throws if the referenced entity no longer exists,
 * and the cast throws if it is not a GitBranchEntity.
 */
internal val GitCommitListEntity.branch: GitBranchEntity
    get() = ref.takeIfExists()!! as GitBranchEntity

@Composable
fun NoriaContext.syncView(
    pluginScope: PluginScope,
    tab: GitChangesTabEntity,
    syncLists: GitSyncListsEntity
) {
    // Without a local list the function returns before drawing anything, so every later step may
    // assume ownList is present.
    val ownList = syncLists.local ?: return
    val commonList = syncLists.remote
    // A null upstream name forces the no-upstream header even when a remote list exists.
    val upstreamName = ownList.branch.upstreamName
    // The local model treats the remote list as its opposite; the remote model below swaps the two
    // roles.
    val ownModel = syncListModel(
        pluginScope,
        viewEntity(tab),
        ownList,
        commonList,
        getLocalCommitViewOptions()
    )
    // commonModel is non-null exactly when commonList is non-null, which is why commonList!!
    // inside commonModel?.let cannot fail.
    val commonModel = if (commonList != null) {
        syncListModel(
            pluginScope,
            viewEntity(tab),
            commonList,
            ownList,
            getRemoteCommitViewOptions()
        )
    } else {
        null
    }
    // With reverseLayout set, children are stacked in reverse of the order they are declared here.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp), reverseLayout = true
    ) {
        // Both conditions are required: if either the remote list or the upstream name is missing,
        // the no-upstream actions are shown instead.
        if (commonList != null && upstreamName != null) {
            syncBranchWithUpstreamHeader(
                upstreamName,
                commonList.size,
                ownList.size
            )
        } else {
            syncBranchWithoutUpstreamHeader(
                pluginScope,
                ownList.repository,
                ownList.size
            )
        }
        Spacer(Modifier.height(8.dp))
        val repositories = repositories()
        // The picker appears only when more than one repository is known; with a single repository
        // both the picker and its trailing spacer are skipped.
        if (repositories.size > 1) {
            Row(
                Modifier.padding(horizontal = 12.dp)
            ) {
                repoPicker(
                    pluginScope,
                    fixedSize = true,
                    tab,
                    syncLists
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        // Attaches test hooks for the focus node and the local branch; the incoming branch ref is
        // added only when a remote list exists, and otherwise run returns the modifier unchanged.
        val listsModifier = Modifier
            .focusGroup()
            .fillMaxWidth()
            .testData(GitChangesTestKeys.syncViewFocus, focusNode)
            .testData(
                GitChangesTestKeys.syncViewOutgoingListRef,
                ownList.branch
            )
            .run {
                if (commonList != null) {
                    testData(
                        GitChangesTestKeys.syncViewIncommingListRef,
                        commonList.branch
                    )
                } else {
                    this
                }
            }
        withModifier(listsModifier) {
            // With neither outgoing nor incoming commits nothing is drawn below the headers.
            if (ownModel.commits.size > 0 || (commonModel?.commits?.size ?: 0) > 0) {
                Column {
                    commonModel?.let {
                        Column(
                            Modifier
                                .padding(horizontal = 4.dp, vertical = 2.dp)
                        ) {
                            UiText("Incoming", style = TextStyleKeys.defaultSemiBold)
                            Spacer(Modifier.height(4.dp))
                            SyncListView(
                                commonModel,
                                commonList!!.size,
                                getRemoteSyncListOptions(),
                                true
                            )
                        }
                        Spacer(Modifier.fillMaxWidth().height(8.dp))
                    }
                    Column(
                        Modifier
                            .padding(horizontal = 4.dp, vertical = 2.dp)
                    ) {
                        // The same local list is titled "Outgoing" when there is something to
                        // compare with, and "Unsynced" when there is no remote list.
                        UiText(
                            if (commonList != null) "Outgoing" else "Unsynced",
                            style = TextStyleKeys.defaultSemiBold
                        )
                        Spacer(Modifier.height(4.dp))
                        // hasCounterpart switches the row layout: with a remote list, the count
                        // and the action button follow the branch badge; without one, only the
                        // badge is shown.
                        SyncListView(
                            ownModel,
                            ownList.size,
                            getLocalSyncListOptions(),
                            commonList != null
                        )
                    }
                }
            }
        }
    }
}

/**
 * Lays out the commit counts on the left, taking the remaining width via weight(1f), and the
 * pull/push button on the right; the button's height sets the minimum row height.
 */
@Composable
private fun NoriaContext.syncBranchWithUpstreamHeader(
    upstreamName: String,
    commonSize: Long,
    ownSize: Long
) {
    Row(Modifier.padding(horizontal = 12.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        val buttonStyle = buttonStyle()
        Row(
            Modifier.heightIn(buttonStyle.decorations.height).weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // UnsyncedCommitsHeaderContent takes own size first, while PullPushButtonContent below
            // takes common size first; keep the argument orders distinct.
            UnsyncedCommitsHeaderContent(ownSize, commonSize)(this)
        }
        withModifier(Modifier.padding(start = 4.dp)) {
            PullPushButtonContent(commonSize, upstreamName, ownSize, buttonStyle)(this)
        }
    }
}

/**
 * Shows the unsynced count and a bounded-width box of actions; hasRemotes tells noUpstreamActions
 * whether the repository has any remote branches to offer.
 */
@Composable
private fun NoriaContext.syncBranchWithoutUpstreamHeader(
    pluginScope: PluginScope,
    repositoryEntity: RepositoryEntity,
    ownSize: Long
) {
    // Only the popup background colour is taken from the button style.
    val gitPopupStyle = buttonStyle()
    val hasRemotes = remoteBranches(repositoryEntity).isNotEmpty()
    Column(Modifier.padding(horizontal = 12.dp)) {
        UiText("Unsynced commits ↑$ownSize", style = TextStyleKeys.defaultSemiBold)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.widthIn(min = 250.dp, max = 500.dp).background(gitPopupStyle.colors.background, RoundedCornerShape(6.dp))) {
            noUpstreamActions(hasRemotes, ownSize, pluginScope)
        }
    }
}

/**
 * Pairs the local branch-tag colours with the "Push" label and the GitPush action; the remote
 * variant below pairs remote colours with "Pull" and GitPull.
 */
internal fun getLocalSyncListOptions() = SyncListOptions(
    ThemeKeys.gitBranchTagLocalBackground,
    ThemeKeys.gitBranchTagLocalText,
    ThemeKeys.gitBranchTagLocalBorder,
    "Push",
    GitActionId.GitPush
)

internal fun getRemoteSyncListOptions() = SyncListOptions(
    ThemeKeys.gitBranchTagRemoteBackground,
    ThemeKeys.gitBranchTagRemoteText,
    ThemeKeys.gitBranchTagRemoteBorder,
    "Pull",
    GitActionId.GitPull
)

/**
 * Local and remote commit views differ only in border colour and in the boolean flag, which is
 * true here and false for remote.
 */
@Composable
private fun NoriaContext.getLocalCommitViewOptions(): CommitViewOptions {
    return CommitViewOptions(
        theme.get(ThemeKeys.gitBranchTagLocalBorder),
        true,
        null
    )
}

@Composable
private fun NoriaContext.getRemoteCommitViewOptions(): CommitViewOptions {
    return CommitViewOptions(
        theme.get(ThemeKeys.gitBranchTagRemoteBorder),
        false,
        null
    )
}

/**
 * Builds the display model for one commit list. A side effect recomputes the list's entities
 * relative to the opposite list, and commitsModel supplies the model that is rendered.
 */
@Composable
private fun NoriaContext.syncListModel(
    pluginScope: PluginScope,
    viewEntity: LayoutEntity,
    list: GitCommitListEntity,
    opposite: GitCommitListEntity?,
    commitViewOptions: CommitViewOptions
): CommitsModel {
    // Restarts whenever either branch head moves
    LaunchedEffect(
        list,
        list.repository,
        list.branch.commit(),
        opposite?.branch?.commit()
    ) {
        withEntities(list) {
            syncListModelEntities(list = list, opposite = opposite)
        }
    }

    // syncListModelAction is passed as the per-commit action, so both sync lists share the same
    // action handling.
    return commitsModel(
        pluginScope,
        viewEntity,
        list,
        commitViewOptions
    ) { syncListModelAction() }
}

/**
 * Draws one sync list as a header row followed by the commits, which can be collapsed.
 * commitsCount is passed to the header as a separate value and is not taken from model.commits.
 */
@Composable
internal fun NoriaContext.SyncListView(
    model: CommitsModel,
    commitsCount: Long,
    opts: SyncListOptions,
    hasCounterpart: Boolean
) {
    // The expand flag is stored durably per list under a fixed key and defaults to expanded, so a
    // collapsed list stays collapsed across recompositions.
    val expandListState = durableState(model.list, "expand-commit-list") { true }
    val shape = RoundedCornerShape(4.dp)
    // An empty model is treated as collapsed even if the stored flag is true, so the header
    // reflects that nothing can be expanded.
    val expandCommitList = expandListState.read() && model.commits.size > 0
    Column {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = SyncListHeaderRow(expandCommitList, model, expandListState, opts, shape, hasCounterpart, commitsCount)
        )
        // The commits are drawn only when the list is expanded and non-empty; otherwise just the
        // header row remains.
        if (expandCommitList) {
            listView(
                model.commits,
                Modifier.padding(start = 2.dp),
                isRoot = true
            )
        }
    }
}
