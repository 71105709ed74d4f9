/*
 * Builds the gutter contribution for each visible line: when line statuses are enabled it wraps a
 * GutterLineRender sharing the diff, hover state, click callback and editor, otherwise no renderer
 * is supplied.
 */
package fleet.git.frontend

import androidx.compose.runtime.MutableState
import fleet.common.document.EditorEntity
import fleet.diff.frontend.LineStatusDiff
import fleet.frontend.ui.editor.GutterExtender
import noria.ClosureContext
import noria.NoriaContext

internal class DiffGutterForLine(
  private val isLineStatusesEnabled: Boolean,
  private val diff: LineStatusDiff,
  private val hoveredStateLineNumberState: MutableState<Long?>,
  private val onClick: (ClosureContext, EditorEntity, Long, Boolean) -> Unit,
  private val editorEntity: EditorEntity,
) : (NoriaContext, GutterExtender.VisibleLine) -> GutterExtender.ForLine {
  /**
   * The second ForLine slot is always null; takeIf gates on the enabled flag alone.
   */
  override fun invoke(context: NoriaContext, visibleLine: GutterExtender.VisibleLine): GutterExtender.ForLine = GutterExtender.ForLine(
    context.takeIf { isLineStatusesEnabled }
      ?.let { GutterLineRender(visibleLine = visibleLine, diff = diff, hoveredStateLineNumberState = hoveredStateLineNumberState, onClick = onClick, editorEntity = editorEntity) },
    null,
  )
}
