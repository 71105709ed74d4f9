/*
 * Places a custom icon over a graph node, padded down so it lines up with the circle drawn at half
 * of top: with top = 24 and radius = 4 the padding is 8dp.
 */
package fleet.git.frontend

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fleet.compose.theme.ThemeKey
import fleet.compose.theme.components.Icon
import noria.NoriaContext

private class GitCommitListGraphNodeIcon(private val top: Float, private val radius: Float, private val customIcon: ThemeKey<String>)
  : (BoxScope) -> Unit {
  override fun invoke(box: BoxScope) {
    (box as NoriaContext).Icon(customIcon, modifier = Modifier.padding(top = (top / 2).dp - radius.dp))
  }
}
