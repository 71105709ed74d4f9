// Stand-in for the host's fleet.frontend.layout package (windows, tabs, tab groups, views).
package fleet.frontend.layout

import com.jetbrains.rhizomedb.Entity
import fleet.frontend.Host
import noria.NoriaContext

class WindowEntity(val name: String) {
  override fun toString(): String = "Window $name"
}

/** A view: what a tab shows, and the entity it shows (if any). */
class LayoutEntity(val entity: Entity?, val content: NoriaContext.() -> Unit)

enum class ToolPosition { Editor, LeftPanel, RightPanel, BottomPanel, BottomPanelLeft, BottomPanelRight }

class TabGroupEntity(val position: ToolPosition) {
  override fun toString(): String = "TabGroup $position"
}

/** An open tab of tab type [typeId] at [location]; a preview tab is replaced by the next preview. */
class TabEntity(val typeId: String, val location: Any, val view: LayoutEntity, internal val group: TabGroupEntity?, var preview: Boolean) {
  override fun toString(): String = "Tab $typeId $location${if (preview) " (preview)" else ""}"
}

val TabEntity.tabGroup: TabGroupEntity? get() = group

fun TabGroupEntity.toToolPosition(): ToolPosition = position

/** The open tab that shows [view]. */
fun tab(view: LayoutEntity): TabEntity? = Host.tabs.firstOrNull { it.view === view }

data class ShowOpts(
  val requestFocus: Boolean = false,
  val preview: Boolean = false,
  val makeCurrent: Boolean = false,
  val stack: Boolean = false,
  val parent: LayoutEntity? = null,
  val window: WindowEntity? = null,
  val relativeTo: WindowEntity? = null,
)

enum class ConfirmDialogCommand { CLOSE, KEEP_OPEN }
