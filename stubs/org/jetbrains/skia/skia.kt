// Stand-in for the host's org.jetbrains.skia package (paint).
package org.jetbrains.skia

import androidx.compose.ui.graphics.Color
import org.jetbrains.skia.impl.Managed

class Paint : Managed() {
  var color: Color = Color(0xFF000000)
  var strokeWidth: Float = 0f
  var isStroke: Boolean = false
}
