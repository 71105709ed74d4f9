/*
 * Returns a lookup that reads the state on every call, so later changes to the editor data show
 * through, and takes the entity stored under EditorEntityKey in its meta.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import fleet.common.document.EditorEntity
import fleet.frontend.ui.editor.EditorEntityKey
import noria.NoriaContext
import noria.ui.components.editor.EditorData

internal fun gitBlameEditorEntityLookup(editorDataState: State<EditorData>): NoriaContext.() -> EditorEntity? =
  {
    editorDataState.value.meta[EditorEntityKey]
  }
