// Stand-in for the host's fleet.compose.foundation.skia package (colour to paint).
package fleet.compose.foundation.skia

import androidx.compose.ui.graphics.Color
import org.jetbrains.skia.Paint

fun Color.toPaint(): Paint = Paint().also { it.color = this }
