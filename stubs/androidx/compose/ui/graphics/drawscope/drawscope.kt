// Stand-in for the host's androidx.compose.ui.graphics.drawscope package (a draw scope that records).
package androidx.compose.ui.graphics.drawscope

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.fmt
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.unit.Density
import androidx.compose.ui.graphics.Color

class Stroke(val width: Float = 0f)

class DrawContext(val canvas: Canvas)

open class DrawScope(val size: Size, val drawContext: DrawContext, override val density: Float = 1f) : Density {
  /**
   * In this stub drawing only appends a line of text to the canvas's list; Compose paints pixels.
   */
  fun drawLine(color: Color, start: Offset, end: Offset, strokeWidth: Float = 0f) =
    drawContext.canvas.record("line ${drawContext.canvas.at(start)}-${drawContext.canvas.at(end)} color=$color width=${fmt(strokeWidth)}")

  fun drawCircle(color: Color, radius: Float, center: Offset, style: Stroke? = null) =
    drawContext.canvas.record("circle center=${drawContext.canvas.at(center)} r=${fmt(radius)} color=$color" + (style?.let { " stroke=${fmt(it.width)}" } ?: " fill"))
}

fun DrawScope.translate(left: Float = 0f, top: Float = 0f, block: DrawScope.() -> Unit) {
  val c = drawContext.canvas
  c.dx += left
  c.dy += top
  try {
    block()
  } finally {
    c.dx -= left
    c.dy -= top
  }
}

fun DrawScope.drawIntoCanvas(block: (Canvas) -> Unit) = block(drawContext.canvas)
