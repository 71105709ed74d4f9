// Stand-in for the host's androidx.compose.ui.text package (text measured with a fixed advance per char).
package androidx.compose.ui.text

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

const val CHAR_WIDTH = 7f
const val LINE_HEIGHT = 16f
const val FIRST_BASELINE = 12f

data class TextStyle(val name: String = "default")

class MultiParagraph(val width: Float, val height: Float)

class TextLayoutResult(val text: String, val style: TextStyle, val multiParagraph: MultiParagraph, val firstBaseline: Float)

class TextMeasurer(
  fontFamilyResolver: FontFamily.Resolver,
  private val density: Density,
  layoutDirection: LayoutDirection,
  cacheSize: Int,
) {
  /** CHAR_WIDTH px a char, LINE_HEIGHT px a line, the first baseline at FIRST_BASELINE px. */
  fun measure(text: String, style: TextStyle = TextStyle()): TextLayoutResult {
    val lines = text.lines()
    // Each char here has the same advance; Compose measures glyphs with the resolved font.
    val width = (lines.maxOf { it.length } * CHAR_WIDTH) * density.density
    return TextLayoutResult(text, style, MultiParagraph(width, lines.size * LINE_HEIGHT * density.density), FIRST_BASELINE * density.density)
  }
}

fun DrawScope.drawText(textLayoutResult: TextLayoutResult, color: Color = Color(0xFF000000), topLeft: Offset = Offset.Zero) =
  drawContext.canvas.record("text \"${textLayoutResult.text}\" at ${drawContext.canvas.at(topLeft)} color=$color")
