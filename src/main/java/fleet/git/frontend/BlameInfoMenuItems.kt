/*
 * Supplies the context menu for one blame chunk as a function of the Noria and action contexts,
 * returning two actions: one closes the blame for the blame entity, the other shows a diff for the
 * chunk, with the optional window passed along.
 */
package fleet.git.frontend

import fleet.compose.theme.components.MenuItem
import fleet.frontend.layout.WindowEntity
import fleet.kernel.plugins.PluginScope
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.CommonTrigger
import noria.ui.components.triggerToShortcut

internal class BlameInfoMenuItems(
    private val pluginScope: PluginScope,
    private val blame: GitBlameEntity,
    private val chunk: BlameChunk,
    private val window: WindowEntity?,
) : (NoriaContext, ActionContext) -> List<MenuItem> {
    override fun invoke(context: NoriaContext, actionContext: ActionContext): List<MenuItem> = with(context) {
        // Close comes first and carries the Cancel trigger's shortcut; Show Diff has no shortcut.
        listOf(
            MenuItem.Action(
                text = "Close Git Blame",
                primaryTrigger = triggerToShortcut(CommonTrigger.Cancel),
                action = CloseBlameAction(pluginScope, blame),
            ),
            MenuItem.Action(
                text = "Show Diff",
                action = ShowBlameDiffAction(blame, chunk, pluginScope, window)
            ),
        )
    }
}
