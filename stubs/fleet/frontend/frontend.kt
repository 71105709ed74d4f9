// Stand-in for the host's fleet.frontend package (the host itself: its plug-in scope, tabs, actions, settings keys).
package fleet.frontend

import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import fleet.api.FileAddress
import fleet.common.document.EditorEntity
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.TabGroupEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.layout.WindowEntity
import fleet.frontend.settings.SettingKey
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import noria.Composition
import noria.NoriaContext
import noria.model.ActionContext
import noria.model.ActionId
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

val LocalPluginScope = compositionLocalOf<PluginScope> { Host.pluginScope }

enum class FilesKeyboardNavigation { Select, Open }

object FleetFrontendSettingsKeys {
  val filesKeyboardNavigation = SettingKey("filesKeyboardNavigation", FilesKeyboardNavigation.Select)
}

/** The host: what the plug-in's start registers, the open tabs, and the actions. */
object Host {
  lateinit var pluginScope: PluginScope
  val window = WindowEntity("main")

  /** A tab type: [view] makes the view of a tab at a location of [locationType]. */
  class TabType<L : Any>(val id: String, val locationType: KClass<L>, val position: ToolPosition, val view: suspend (L) -> LayoutEntity)

  private val tabTypes = ConcurrentHashMap<String, TabType<*>>()
  private val actions = ConcurrentHashMap<ActionId, suspend (ActionContext) -> Unit>()
  private val groups = ConcurrentHashMap<ToolPosition, TabGroupEntity>()
  private val compositions = ConcurrentHashMap<TabEntity, Composition>()
  val gutterExtenderProviders = CopyOnWriteArrayList<GutterExtenderProvider>()
  val entityTypes = CopyOnWriteArrayList<EntityType<*>>()
  val tabs = CopyOnWriteArrayList<TabEntity>()
  @Volatile var currentTab: TabEntity? = null

  /** What the host opened that is not a tab (dialogs), in order. */
  val shown = CopyOnWriteArrayList<String>()

  fun <L : Any> registerTabType(id: String, locationType: KClass<L>, position: ToolPosition = ToolPosition.Editor, view: suspend (L) -> LayoutEntity) {
    tabTypes[id] = TabType(id, locationType, position, view)
  }

  fun registerAction(id: ActionId, handler: suspend (ActionContext) -> Unit) {
    actions[id] = handler
  }

  fun registerGutterExtenderProvider(provider: GutterExtenderProvider) {
    gutterExtenderProviders += provider
  }

  fun registerEntityTypes(provider: EntityTypeProvider) {
    entityTypes += provider.entityTypes
  }

  private val folderHandlers = CopyOnWriteArrayList<suspend (FileAddress) -> Unit>()
  private val editorHandlers = CopyOnWriteArrayList<suspend (EditorEntity) -> Unit>()
  private val popups = ConcurrentHashMap<String, NoriaContext.() -> Unit>()

  fun onFolderOpened(handler: suspend (FileAddress) -> Unit) { folderHandlers += handler }
  fun onEditorOpened(handler: suspend (EditorEntity) -> Unit) { editorHandlers += handler }
  fun registerPopup(id: String, content: NoriaContext.() -> Unit) { popups[id] = content }

  /** Loads the plug-in's start class and runs it on the plug-in's scope. */
  @Suppress("UNCHECKED_CAST")
  fun load(className: String) = (Class.forName(className).getDeclaredConstructor().newInstance() as (PluginScope) -> Unit)(pluginScope)
  suspend fun openFolder(address: FileAddress) = folderHandlers.forEach { it(address) }
  suspend fun openEditor(editor: EditorEntity) = editorHandlers.forEach { it(editor) }
  fun popup(id: String): Composition = composition(popups[id] ?: error("No popup $id"))

  fun tabType(id: String): TabType<*> = tabTypes[id] ?: error("No tab type $id")

  /** Shows an open tab at the same location again; otherwise makes the view and adds the tab. It becomes the current tab. */
  @Suppress("UNCHECKED_CAST")
  suspend fun open(type: TabType<*>, location: Any, opts: ShowOpts): TabEntity {
    val open = tabs.firstOrNull { it.typeId == type.id && it.location == location }
    val tab = if (open != null) open.also { it.preview = it.preview && opts.preview } else {
      val view = (type as TabType<Any>).view(type.locationType.javaObjectType.cast(location))
      if (opts.preview) tabs.filter { it.preview }.forEach(::close)
      TabEntity(type.id, location, view, groups.getOrPut(type.position) { TabGroupEntity(type.position) }, opts.preview).also { tabs += it }
    }
    currentTab = tab
    return tab
  }

  fun close(tab: TabEntity) {
    tabs -= tab
    compositions.remove(tab)
    if (currentTab == tab) currentTab = tabs.lastOrNull()
  }

  /** The context an action triggered in this host's window sees. */
  fun actionContext(): ActionContext = ActionContext(mapOf(WindowEntity::class to window))

  /** Runs the handler registered for [id] on the plug-in's scope. */
  fun trigger(id: ActionId, context: ActionContext = actionContext()): Job {
    val handler = actions[id] ?: error("No handler for action ${id.id}")
    return pluginScope.launch { handler(context) }
  }

  /** The composition that shows [tab] (kept while the tab is open, so its state lives on). */
  fun composition(tab: TabEntity): Composition = compositions.getOrPut(tab) { composition(tab.view.content) }

  /** A composition with the host's locals and action context, e.g. for a popup. */
  fun composition(content: noria.NoriaContext.() -> Unit): Composition = Composition(pluginScope, content).also {
    it.locals[LocalPluginScope] = pluginScope
    it.locals[LocalWindowEntity] = window
    it.actionContext = actionContext()
  }
}
