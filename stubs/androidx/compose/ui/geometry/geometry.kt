// Stand-in for the host's androidx.compose.ui.geometry package (px offsets, sizes, rects).
package androidx.compose.ui.geometry

internal fun fmt(f: Float): String = if (f == f.toLong().toFloat()) f.toLong().toString() else f.toString()

data class Offset(val x: Float, val y: Float) {
  // Prints (x, y), dropping .0 from whole numbers; Compose prints Offset(x, y).
  override fun toString() = "(${fmt(x)}, ${fmt(y)})"

  companion object {
    val Zero = Offset(0f, 0f)
  }
}

data class Size(val width: Float, val height: Float) {
  override fun toString() = "${fmt(width)}x${fmt(height)}"
}

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
  constructor(offset: Offset, size: Size) : this(offset.x, offset.y, offset.x + size.width, offset.y + size.height)

  val topLeft: Offset get() = Offset(left, top)
  val size: Size get() = Size(right - left, bottom - top)
  override fun toString() = "$topLeft $size"
}
