/*
 * Paints a blame chunk's short timestamp and short author name on a canvas that fills its space,
 * taking each text's layout from the dates and names maps, keyed by the chunk's guilty fields.
 * Both texts are placed so their first baseline sits at baseline plus topHalfLeading.
 */
package fleet.git.frontend

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import noria.NoriaContext

internal fun NoriaContext.BlameChunkDateAndAuthorLayout(
  lastLine: Boolean,
  blameChunk: HeatedBlameChunk,
  dateWidth: Dp,
  namePadding: Float,
  baseline: Dp,
  topHalfLeading: Dp,
  viewport: IntRect,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  color: Color,
  datePadding: Float,
) {
  Canvas(modifier = Modifier.fillMaxSize(), onDraw = {

    val (transformedOffsetX, transformedOffsetY) =
    when {
      // Only the last line draws at the canvas origin; every other line shifts all drawing by the
      // viewport's top-left corner.
      lastLine -> Pair(0, 0)
      else -> Pair(viewport.topLeft.x, viewport.topLeft.y)
    }
    val x = transformedOffsetX.toFloat()
    val y = transformedOffsetY.toFloat()
    translate(x, y) {
      // draw the date
      val date = dates[blameChunk.guilty.shortTimestamp]!!
      // A missing map entry throws here. Example: 12dp plus 2dp at density 2 is 28px, and with a
      // firstBaseline of 22 the text's top lands at 6px.
      drawText(
        textLayoutResult = date,
        color = color,
        topLeft = Offset(
          x = datePadding,
          y = (baseline + topHalfLeading).roundToPx() - date.firstBaseline
        )
      )

      // draw the author name
      val name = names[blameChunk.guilty.shortName]!!
      // The name's x ignores datePadding: it starts namePadding past the date column width rounded
      // to pixels.
      drawText(
        textLayoutResult = name,
        color = color,
        topLeft = Offset(
          x = dateWidth.roundToPx() + namePadding,
          y = (baseline + topHalfLeading).roundToPx() - name.firstBaseline
        )
      )
    }
  })
}
