/*
 * Draws a deleted-line marker in the given color and rounding style from a rectangle anchored at
 * the canvas origin.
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

private class DeletedTopLineStatus(
  private val deleteRoundingStyle: EnumSet<GitLineStatusRounding>,
  private val color: Color,
  private val widthDelegate: State<Dp>,
) : (DrawScope) -> Unit {
  override fun invoke(drawScope: DrawScope) = with(drawScope) {
    // Each draw reads the current width from the state and uses deleteLineStatusHeight for height,
    // converted from dp to pixels by toRect.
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
      rect.size,
      rect.topLeft,
    )
  }
}
