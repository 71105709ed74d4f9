/*
 * Draw callback for a precomputed line-status drawing: a null pair draws nothing, otherwise the
 * lambda runs shifted to its paired position.
 */
package fleet.git.frontend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.DpOffset

internal class CanvasLineStatusDraw(private val rects: Pair<DpOffset, (DrawScope) -> Unit>?) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) {
    rects?.let { (pos, draw) ->
      with(drawScope) {
        // Converts the dp position to pixels with the scope's density.
        val offset: Offset = pos.toOffset()
        translate(
          offset.x,
          offset.y
        ) {
          draw(drawScope)
        }
      }
    }
  }
}
