// Stand-in for the host's noria.ui.layout package (a layout that only lays out what is visible).
package noria.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import noria.NoriaContext
import noria.emit

fun NoriaContext.CullingLayout(modifier: Modifier = Modifier, measure: MeasureScope.(Constraints) -> MeasureResult) {
  val node = emit("CullingLayout", modifier = modifier)
  val result = MeasureScope().measure(Constraints())
  result.placement(Placeable.PlacementScope())
  node.nodeLines += "size ${result.width}x${result.height}"
}
