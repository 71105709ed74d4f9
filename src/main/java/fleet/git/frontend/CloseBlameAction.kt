package fleet.git.frontend

import fleet.kernel.plugins.PluginScope
import noria.ui.events.HandlerScope

/** Closes the blame: its gutter leaves the document's editors. */
internal class CloseBlameAction(private val pluginScope: PluginScope, private val blame: GitBlameEntity) : (HandlerScope) -> Unit {
  override fun invoke(scope: HandlerScope) {
    pluginScope.changeAsync { delete(blame) }
  }
}
