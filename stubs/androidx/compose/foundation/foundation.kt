// Stand-in for the host's androidx.compose.foundation package (canvas, background, border, clicks).
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawContext
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import noria.NoriaContext
import noria.emit

/** A canvas node; its draws are recorded as its lines. Its size comes from its width/height modifiers (a 40px row where it only fills its parent). */
fun NoriaContext.Canvas(modifier: Modifier, onDraw: DrawScope.() -> Unit) {
  val node = emit("Canvas", modifier = modifier)
  val fills = modifier.elements.any { it.name.startsWith("fillMax") }
  fun dim(name: String) = (modifier.elements.lastOrNull { it.name == name }?.value as? Dp)?.value ?: if (fills) 40f else 0f
  val size = Size(dim("width"), dim("height"))
  node.nodeLines += "size $size" + if (fills) " (fills parent)" else ""
  DrawScope(size, DrawContext(Canvas(node.nodeLines))).onDraw()
}

fun Modifier.background(color: Color, shape: Shape? = null): Modifier = then("background", color)

fun Modifier.border(width: Dp, color: Color, shape: Shape? = null): Modifier = then("border", color)

fun Modifier.clickable(onClick: () -> Unit): Modifier = then("clickable", onClick)

fun Modifier.onClick(onClick: () -> Unit): Modifier = then("onClick", onClick)

fun Modifier.focusGroup(): Modifier = then("focusGroup")
