/*
 * Draws a deleted-line marker as a status shape starting at the canvas origin, in the given color
 * and rounding style.
 */
package fleet.git.frontend

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpRect
import androidx.compose.ui.unit.DpSize
import fleet.frontend.ui.editor.deleteLineStatusHeight
import fleet.util.EnumSet

private class DeletedBottomLineStatus(
  private val deleteRoundingStyle: EnumSet<GitLineStatusRounding>,
  private val color: Color,
  private val widthDelegate: State<Dp>,
) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) = with(drawScope) {
    // Width is read from the state on every draw, height is fixed at deleteLineStatusHeight, and
    // toRect converts both to pixels.
    val rect = DpRect(
      DpOffset.Zero,
      DpSize(
        widthDelegate.value,
        deleteLineStatusHeight,
      ),
    ).toRect()
    drawGitLineStatus(
      deleteRoundingStyle,
      color,
      topLeft = rect.topLeft,
      size = rect.size)
  }
}
