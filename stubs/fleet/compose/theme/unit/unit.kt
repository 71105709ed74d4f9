// Stand-in for the host's fleet.compose.theme.unit package (heights in lines).
package fleet.compose.theme.unit

import androidx.compose.ui.unit.Dp

fun Number.toHeight(lineHeight: Dp): Dp = lineHeight * toFloat()
