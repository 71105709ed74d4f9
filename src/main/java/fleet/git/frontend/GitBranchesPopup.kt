/*
 * Renders the branches popup as emitted nodes. Each discovery result contributes its rows with a
 * repository header, and each row becomes a header, item, submenu or action node according to its
 * kind. Submenus build their child rows only when rendered, through the same row function.
 */
package fleet.git.frontend

import noria.NoriaContext
import noria.emit

/** The branches popup over the found repositories: each one's items, with its header. */
fun NoriaContext.GitBranchesPopup(results: List<DiscoveryResult>) {
  emit("popup", "Branches") {
    results.forEach { result -> result.items(withHeader = true).forEach { GitBranchesPopupRow(it) } }
  }
}

/**
 * The head branch row is flagged as current, branch rows carry their age text (null when hidden),
 * and both action kinds emit only their text.
 */
internal fun NoriaContext.GitBranchesPopupRow(item: GitBranchesPopupItem) {
  when (item) {
    is GitBranchesPopupItem.RepositoryBranchesHeader ->
      emit("header", item.text, attrs = mapOf("tooltip" to item.tooltip, "icon" to item.icon))
    is GitBranchesPopupItem.HeadBranchItem -> emit("item", item.text, attrs = mapOf("current" to true))
    is GitBranchesPopupItem.BranchItem -> emit("item", item.text, attrs = mapOf("timeAgo" to item.timeAgo))
    is GitBranchesPopupItem.MoreLocalBranchesSubmenu -> emit("submenu", item.text) { item.items().forEach { GitBranchesPopupRow(it) } }
    is GitBranchesPopupItem.RemoteBranchesSubmenu -> emit("submenu", item.text) { item.items().forEach { GitBranchesPopupRow(it) } }
    is GitBranchesPopupItem.ResolveConflictsAction, is GitBranchesPopupItem.CreateNewBranchAction -> emit("action", item.text)
  }
}
