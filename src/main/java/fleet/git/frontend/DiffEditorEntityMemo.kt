/*
 * Returns the editor entity stored under EditorEntityKey in the current editor data's meta,
 * reading the state on every call, or null.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorEntityKey
import noria.NoriaContext
import noria.ui.components.editor.EditorData

private class DiffEditorEntityMemo(private val editorDataState: State<EditorData>) : (NoriaContext) -> EditorEntity? {
  override fun invoke(context: NoriaContext): EditorEntity? = editorDataState.value.meta[EditorEntityKey]
}
