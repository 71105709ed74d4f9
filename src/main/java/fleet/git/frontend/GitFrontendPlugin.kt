/*
 * Sets up the Git plug-in when the host invokes it with a plug-in scope. The order is entity types
 * first, then the gutter extender, then the editor and folder hooks, the three tab types, the
 * branches popup and the actions. Folder discovery results build up in one list that the branches
 * popup reads. The push, pull and blame actions find their repository at run time and do nothing
 * when there is none.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import fleet.frontend.Host
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.ui.triggers.GitActionId
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import noria.model.ActionId
import java.util.concurrent.CopyOnWriteArrayList

const val gitChangesTabTypeId: String = "git.changes"
val GitBlameActionId: ActionId = ActionId("git/blame")

/** The class the host loads: registers the plug-in's entity types, gutters, tabs, popup and actions. */
class GitFrontendPlugin : (PluginScope) -> Unit {
  // A copy-on-write list lets folder callbacks append while the popup iterates over it.
  private val discoveryResults = CopyOnWriteArrayList<DiscoveryResult>()

  override fun invoke(scope: PluginScope) {
    listOf(
      GitLogEntitiesEntityTypeProvider, GitHistoryTabEntityEntityTypeProvider, GitChangesTabEntityEntityTypeProvider,
      GitHeadWatcherEntityTypeProvider, GitLineStatusesSuppressorEntityEntityTypeProvider,
    ).forEach(Host::registerEntityTypes)
    Host.registerGutterExtenderProvider(GitBlameGutterExtenderProviderImpl)
    // Each opened folder appends a result, so the list only grows.
    Host.onFolderOpened { discoveryResults += discoverRepository(scope, it) }
    Host.onEditorOpened { loadHeadDocument(it.document) }
    Host.registerTabType(gitHistoryTabTypeId, GitHistoryTabLocation::class, ToolPosition.BottomPanel) { location ->
      val tab = change { createHistoryTab(location) }
      // The history view renders only once the tab has a commit list.
      LayoutEntity(tab) { tab.list?.let { gitLogView(scope, tab, it) } }
    }
    Host.registerTabType(gitRevisionDiffTabTypeId, GitRevisionDiffTabLocaion::class) { location ->
      LayoutEntity(null) { gitRevisionDiffView(scope, location) }
    }
    Host.registerTabType(gitChangesTabTypeId, GitChangesDiffTabLocation::class, ToolPosition.LeftPanel) { _ ->
      val tab = change {
        // The settings singleton is created before the tab that depends on it, and only when
        // absent.
        ChangesViewSettingsEntity.singleOrNull() ?: createChangesViewSettings()
        createChangesTab(syncRepository())
      }
      LayoutEntity(tab) {
        gitDiffView(scope, tab)
        tab.syncLists?.let { syncView(scope, tab, it) }
        gitDiffStatusBar(focusedDeltaState().read())
      }
    }
    Host.registerPopup("git.branches") { GitBranchesPopup(discoveryResults) }
    // With no repository found, the action does nothing.
    Host.registerAction(GitActionId.GitPush.id) { syncRepository()?.let { gitPush(it) } }
    Host.registerAction(GitActionId.GitPull.id) { syncRepository()?.let { gitPull(it) } }
    Host.registerAction(GitActionId.GitPullNPush.id) { syncRepository()?.let { gitPullNPush(it) } }
    Host.registerAction(GitBlameActionId) { context ->
      val editor = context[EditorEntity::class] as EditorEntity
      // Adding "/" avoids partial-name matches; worktree /w matches /w/a.kt but not /wx/a.kt.
      repositories().firstOrNull { editor.document.fileAddress.path.startsWith(it.worktree.path + "/") }?.let { loadBlame(it, editor.document) }
    }
  }
}
