/*
 * Finds the editor entity stored in an editor's metadata under the editor entity key, or null.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorEntityKey
import noria.ui.components.editor.EditorData

object EditorEntityLookup {
  fun lookup(editorData: EditorData): EditorEntity? = editorData.meta[EditorEntityKey]
}
