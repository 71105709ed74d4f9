/*
 * Draws one commit's marker in the graph column: a circle centred horizontally at half the top
 * height, with vertical connector lines above, below or both depending on the node's order. All
 * sizes arrive in dp and are converted to pixels first. A merge commit gets a smaller filled disc
 * ringed by a 2dp stroke. When a custom icon is given, only the lines are drawn and the icon takes
 * the circle's place.
 */
package fleet.git.frontend

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asComposePaint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import fleet.compose.foundation.skia.toPaint
import fleet.compose.theme.ThemeKey
import org.jetbrains.skia.impl.use

private class GitCommitListGraphNodeCanvas(private val radius: Float,
                                           private val top: Float,
                                           private val listSpacing: Float,
                                           private val nodeColor: Color,
                                           private val kind: CommitNodeOrder,
                                           private val customIcon: ThemeKey<String>?,
                                           private val presentation: CommitNodePresentation) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope): Unit = with(drawScope) {
    val r = radius.dp.toPx()
    val t = top.dp.toPx()
    val strokeWidth = 1.dp.toPx()
    val s = listSpacing.dp.toPx()
    drawScope.drawContext.canvas.run {
      nodeColor.toPaint().use { paint ->
        paint.strokeWidth = strokeWidth
        val centerX = size.width / 2
        // The node is centred on half of top, not half of the row height, so with top = 24 the
        // centre is 12dp down.
        val centerY = t / 2

        // Regular and Last nodes get a line from the row's top edge down to the circle's upper
        // edge.
        if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.Last) {
          drawLine(p1 = Offset(centerX, 0f),
                   p2 = Offset(centerX, centerY - r),
                   paint = paint.asComposePaint())
        }

        // Regular and First nodes get a line from the circle's lower edge to listSpacing past the
        // row's bottom, so it bridges the gap to the next row.
        if (kind == CommitNodeOrder.Regular || kind == CommitNodeOrder.First) {
          drawLine(p1 = Offset(centerX, centerY + r),
                   p2 = Offset(centerX, size.height + s),
                   paint = paint.asComposePaint())
        }
        if (customIcon == null) {
          if (presentation.merge) {
            drawCircle(center = Offset(centerX, centerY), radius = r - 2.dp.toPx(), paint = paint.asComposePaint())
            paint.isStroke = true
            paint.strokeWidth = 2.dp.toPx()
            drawCircle(center = Offset(centerX, centerY), radius = r, paint = paint.asComposePaint())
            paint.isStroke = false
          }
          else {
            drawCircle(center = Offset(centerX, centerY), radius = r, paint = paint.asComposePaint())
          }
        }
      }
    }
  }
}
