// Stand-in for the host's androidx.compose.ui.unit package (dp units, density, directions).
package androidx.compose.ui.unit

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.fmt
import kotlin.math.roundToInt

@JvmInline
value class Dp(val value: Float) : Comparable<Dp> {
  operator fun plus(o: Dp) = Dp(value + o.value)
  operator fun minus(o: Dp) = Dp(value - o.value)
  operator fun times(f: Float) = Dp(value * f)
  operator fun times(i: Int) = Dp(value * i)
  operator fun div(f: Float) = Dp(value / f)
  operator fun div(i: Int) = Dp(value / i)
  override fun compareTo(other: Dp) = value.compareTo(other.value)
  /**
   * Prints 4dp where Compose prints 4.0.dp.
   */
  override fun toString() = if (value.isNaN()) "Dp.Unspecified" else "${fmt(value)}dp"

  companion object {
    val Unspecified = Dp(Float.NaN)
  }
}

val Int.dp: Dp get() = Dp(toFloat())
val Float.dp: Dp get() = Dp(this)
val Double.dp: Dp get() = Dp(toFloat())

data class DpOffset(val x: Dp, val y: Dp) {
  companion object {
    val Zero = DpOffset(0.dp, 0.dp)
  }
}

data class DpSize(val width: Dp, val height: Dp)

data class DpRect(val left: Dp, val top: Dp, val right: Dp, val bottom: Dp) {
  constructor(origin: DpOffset, size: DpSize) : this(origin.x, origin.y, origin.x + size.width, origin.y + size.height)
}

data class IntOffset(val x: Int, val y: Int)

data class IntRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
  val topLeft: IntOffset get() = IntOffset(left, top)
}

enum class LayoutDirection { Ltr, Rtl }

/**
 * No fontScale or sp conversions here, unlike Compose's Density.
 */
interface Density {
  val density: Float
  fun Dp.toPx(): Float = value * density
  fun Dp.roundToPx(): Int = toPx().roundToInt()
  fun Float.toDp(): Dp = Dp(this / density)
  fun Int.toDp(): Dp = Dp(this / density)
  fun DpOffset.toOffset(): Offset = Offset(x.toPx(), y.toPx())
  fun DpRect.toRect(): Rect = Rect(left.toPx(), top.toPx(), right.toPx(), bottom.toPx())
}

fun Density(density: Float): Density = object : Density {
  override val density = density
}

/**
 * No check that values are non-negative or that min is at most max, unlike Compose, which throws.
 */
data class Constraints(val minWidth: Int = 0, val maxWidth: Int = Int.MAX_VALUE, val minHeight: Int = 0, val maxHeight: Int = Int.MAX_VALUE)
