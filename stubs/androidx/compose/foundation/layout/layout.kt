// Stand-in for the host's androidx.compose.foundation.layout package (rows, columns, boxes, sizes).
package androidx.compose.foundation.layout

import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import noria.NoriaContext
import noria.emit

interface WeightScope {
  fun Modifier.weight(weight: Float, fill: Boolean = true): Modifier
}

interface RowScope : WeightScope

interface ColumnScope : WeightScope

interface BoxScope {
  fun Modifier.matchParentSize(): Modifier
}

class Arrangement private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    val Top = Arrangement("Top")
    val Start = Arrangement("Start")
    val SpaceBetween = Arrangement("SpaceBetween")
    fun spacedBy(space: Dp) = Arrangement("spacedBy($space)")
  }
}

class PaddingValues(val start: Dp = 0.dp, val top: Dp = 0.dp, val end: Dp = 0.dp, val bottom: Dp = 0.dp) {
  constructor(horizontal: Dp = 0.dp, vertical: Dp = 0.dp) : this(horizontal, vertical, horizontal, vertical)

  fun calculateLeftPadding(layoutDirection: LayoutDirection) = if (layoutDirection == LayoutDirection.Ltr) start else end
  fun calculateRightPadding(layoutDirection: LayoutDirection) = if (layoutDirection == LayoutDirection.Ltr) end else start
}

/**
 * Only the modifier and content reach the emitted node; arrangement and alignment are dropped,
 * unlike Compose, where they place the children.
 */
fun NoriaContext.Row(
  modifier: Modifier = Modifier,
  horizontalArrangement: Arrangement = Arrangement.Start,
  verticalAlignment: Alignment = Alignment.Top,
  spacing: Boolean = false,
  content: NoriaContext.() -> Unit,
) {
  emit("Row", modifier = modifier, content = content)
}

fun NoriaContext.Column(
  modifier: Modifier = Modifier,
  verticalArrangement: Arrangement = Arrangement.Top,
  horizontalAlignment: Alignment = Alignment.Start,
  spacing: Boolean = false,
  reverseLayout: Boolean = false,
  content: NoriaContext.() -> Unit,
) {
  // Of the layout options only reverseLayout is kept, as a node attribute; Compose also applies
  // arrangement and alignment.
  emit("Column", modifier = modifier, attrs = if (reverseLayout) mapOf("reverseLayout" to true) else emptyMap(), content = content)
}

fun NoriaContext.Box(
  modifier: Modifier = Modifier,
  contentAlignment: Alignment = Alignment.TopStart,
  propagateMinConstraints: Boolean = false,
  content: NoriaContext.() -> Unit = {},
) {
  // contentAlignment and propagateMinConstraints are ignored here, unlike in Compose's Box.
  emit("Box", modifier = modifier, content = content)
}

fun NoriaContext.Spacer(modifier: Modifier = Modifier) {
  emit("Spacer", modifier = modifier)
}

fun Modifier.padding(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp): Modifier =
  then("padding", PaddingValues(start, top, end, bottom))

fun Modifier.padding(horizontal: Dp = 0.dp, vertical: Dp = 0.dp): Modifier = then("padding", PaddingValues(horizontal, vertical))

fun Modifier.width(width: Dp): Modifier = then("width", width)

fun Modifier.height(height: Dp): Modifier = then("height", height)

fun Modifier.size(size: Dp): Modifier = width(size).height(size)

fun Modifier.size(width: Dp, height: Dp): Modifier = width(width).height(height)

fun Modifier.widthIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = then("widthIn", min to max)

fun Modifier.heightIn(min: Dp = Dp.Unspecified, max: Dp = Dp.Unspecified): Modifier = then("heightIn", min to max)

fun Modifier.fillMaxWidth(fraction: Float = 1f): Modifier = then("fillMaxWidth", fraction)

fun Modifier.fillMaxHeight(fraction: Float = 1f): Modifier = then("fillMaxHeight", fraction)

fun Modifier.fillMaxSize(fraction: Float = 1f): Modifier = fillMaxWidth(fraction).fillMaxHeight(fraction)
