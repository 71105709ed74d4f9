/*
 * Adapts the editor click callback to the line pointer's form by inserting the stored editor
 * entity; line and revertible flag pass unchanged.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import noria.ClosureContext

internal class LinePointerClickHandler(private val onClick: (ClosureContext, EditorEntity, Long, Boolean) -> Unit, private val editorEntity: EditorEntity) : (ClosureContext, Long, Boolean) -> Unit {
  override fun invoke(context: ClosureContext, lineNumber: Long, revertible: Boolean) { onClick(context, editorEntity, lineNumber, revertible) }
}
