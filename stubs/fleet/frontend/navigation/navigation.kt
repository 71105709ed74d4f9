// Stand-in for the host's fleet.frontend.navigation package (opening locations in tabs).
package fleet.frontend.navigation

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.common.document.newEditor
import fleet.frontend.Host
import fleet.frontend.layout.LayoutEntity
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.TabEntity
import fleet.frontend.layout.ToolPosition
import fleet.frontend.ui.editor.Editor
import fleet.kernel.change
import java.io.File

/** Opens [location] through the tab type registered as [tabTypeId]. */
suspend fun navigate(tabTypeId: String, location: Any, opts: ShowOpts = ShowOpts()): TabEntity =
  Host.open(Host.tabType(tabTypeId), location, opts)

/** The view of the open tab that shows [entity]; views are only rendered in an open tab. */
fun viewEntity(entity: Entity): LayoutEntity = Host.tabs.firstOrNull { it.view.entity == entity }?.view
  ?: error("No open tab shows $entity")

/** An editor tab's file and its caret's line and column, from 1. */
data class FileLocation(val file: FileAddress, val line: Int, val column: Int) {
  override fun toString(): String = "${file.path} caret=$line:$column"
}

private val editorTabType = Host.TabType("editor", FileLocation::class, ToolPosition.Editor) { location ->
  val editor = change { newEditor(location.file, File(location.file.path).takeIf { it.isFile }?.readText() ?: "") }
  Host.openEditor(editor)
  LayoutEntity(editor) { Editor(editor) }
}

/** Opens [file] in an editor tab with the caret at [offset] of its text. */
suspend fun openFile(file: FileAddress, offset: Long): TabEntity {
  val before = (File(file.path).takeIf { it.isFile }?.readText() ?: "").take(offset.toInt())
  return Host.open(editorTabType, FileLocation(file, before.count { it == '\n' } + 1, before.length - before.lastIndexOf('\n')), ShowOpts())
}
