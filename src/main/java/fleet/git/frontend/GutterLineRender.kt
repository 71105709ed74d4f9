/*
 * Renders one gutter line's change marker and its pointer input: it looks up the line's diff
 * status, picks a hover-aware color, builds the marker via fullLineStatusRect and hands it to
 * CanvasLineStatusDraw.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import fleet.common.document.EditorEntity
import fleet.diff.frontend.GutterDiffLineType
import fleet.diff.frontend.LineStatusDiff
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.lineStatusWidth
import noria.ClosureContext
import noria.NoriaContext

internal class GutterLineRender(
  private val visibleLine: GutterExtender.VisibleLine,
  private val diff: LineStatusDiff,
  private val hoveredStateLineNumberState: MutableState<Long?>,
  private val onClick: (ClosureContext, EditorEntity, Long, Boolean) -> Unit,
  private val editorEntity: EditorEntity,
) :
  (NoriaContext)
  -> Unit {
  override fun invoke(context: NoriaContext) {
    with(context) {
      val lineNumber = visibleLine.text.lineNumber
      val lineStatus = diff.getStatus(lineNumber)
      // SAME lines yield null, so the canvas draws nothing but still receives input.
      val rects = lineStatus
        .takeIf { it.type != GutterDiffLineType.SAME }
        ?.let {
          // True only when a hovered line exists and checkInOneRange puts it in one range with
          // this line; a null hover gives false.
          val isHovered = hoveredStateLineNumberState.value?.let { hovered ->
            diff.checkInOneRange(lineNumber, hovered)
          } == true
          val lineColor = getLineStatusColor(lineStatus.type, null, isHovered = isHovered)
          fullLineStatusRect(visibleLine, lineStatus, isHovered, lineColor)
        }
      // Sized lineStatusWidth by the line's total height; clicks gain the editor entity through
      // LinePointerClickHandler.
      Canvas(
        Modifier.coreLinePointerInput(
          hoveredStateLineNumberState,
          lineNumber,
          false,
          onClick = LinePointerClickHandler(onClick, editorEntity),
        ).size(lineStatusWidth, visibleLine.metrics.totalHeight),
        CanvasLineStatusDraw(rects)
      )
    }
  }
}
