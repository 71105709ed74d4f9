// Stand-in for the host's androidx.compose.ui.layout package (custom layouts measured by text width).
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.text.CHAR_WIDTH
import androidx.compose.ui.text.LINE_HEIGHT
import androidx.compose.ui.unit.Constraints
import noria.NoriaContext
import noria.emit

class Placeable(val width: Int, val height: Int) {
  var x = 0
  var y = 0

  class PlacementScope {
    fun Placeable.place(x: Int, y: Int) {
      this.x = x
      this.y = y
    }
  }
}

class Measurable(val node: NoriaContext) {
  fun measure(constraints: Constraints): Placeable {
    val texts = mutableListOf<String>()
    fun walk(n: NoriaContext) {
      n.nodeText?.let { texts += it }
      n.nodeChildren.forEach(::walk)
    }
    walk(node)
    // Width is summed text length times CHAR_WIDTH; Compose measures real content.
    val w = (texts.sumOf { it.length } * CHAR_WIDTH).toInt().coerceIn(constraints.minWidth, constraints.maxWidth)
    val h = (texts.size.coerceAtLeast(1) * LINE_HEIGHT).toInt().coerceIn(constraints.minHeight, constraints.maxHeight)
    return Placeable(w, h)
  }
}

class MeasureResult(val width: Int, val height: Int, val placement: Placeable.PlacementScope.() -> Unit)

open class MeasureScope {
  fun layout(width: Int, height: Int, placementBlock: Placeable.PlacementScope.() -> Unit): MeasureResult =
    MeasureResult(width, height, placementBlock)
}

fun NoriaContext.Layout(
  contents: List<NoriaContext.() -> Unit>,
  modifier: Modifier = Modifier,
  measurePolicy: MeasureScope.(List<Measurable>, Constraints) -> MeasureResult,
) {
  emit("Layout", modifier = modifier) {
    val measurables = contents.map { Measurable(emit("Box", content = it)) }
    // Always unbounded constraints here; Compose passes the parent's.
    MeasureScope().measurePolicy(measurables, Constraints()).placement(Placeable.PlacementScope())
  }
}
