// Stand-in for the host's androidx.compose.ui.graphics package (named colours, paints, a recording canvas).
package androidx.compose.ui.graphics

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.fmt

/** A colour that prints as the theme key it came from (and an applied alpha), else as hex. */
class Color(val argb: Long, val name: String? = null) {
  val alpha: Float get() = ((argb shr 24) and 0xFF) / 255f
  override fun equals(other: Any?) = other is Color && other.argb == argb && other.name == name
  override fun hashCode() = argb.hashCode() * 31 + name.hashCode()
  override fun toString() = name ?: "#%08X".format(argb)
}

interface Shape

class Paint(var color: Color, var strokeWidth: Float = 0f, var isStroke: Boolean = false) {
  override fun toString() = "color=$color" + if (isStroke) " stroke=${fmt(strokeWidth)}" else " width=${fmt(strokeWidth)}"
}

fun org.jetbrains.skia.Paint.asComposePaint(): Paint = Paint(color, strokeWidth, isStroke)

class Canvas(private val out: MutableList<String>) {
  var dx = 0f
  var dy = 0f

  fun record(what: String) {
    out += what
  }

  fun at(o: Offset) = Offset(o.x + dx, o.y + dy)

  fun drawLine(p1: Offset, p2: Offset, paint: Paint) = record("line ${at(p1)}-${at(p2)} $paint")

  fun drawCircle(center: Offset, radius: Float, paint: Paint) = record("circle center=${at(center)} r=${fmt(radius)} $paint")
}
