// Stand-in for the host's fleet.compose.theme.graphics package (colour alpha).
package fleet.compose.theme.graphics

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToLong

/** Keeps the colour's name and adds the alpha, e.g. gitDiffBackgroundAdded@0.5. */
fun Color.applyAlpha(alpha: Float): Color {
  val a = (alpha.coerceIn(0f, 1f) * this.alpha * 255).roundToLong()
  return Color((argb and 0xFFFFFF) or (a shl 24), name?.let { "$it@$alpha" })
}
