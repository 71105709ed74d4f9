// Stand-in for the host's noria.ui.components.editor package (what an editor shows).
package noria.ui.components.editor

import andel.intervals.IntervalsQuery
import andel.lines.Interline
import andel.text.Text
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.util.openmap.OpenMap

class EditorData(
  val text: Text,
  val meta: OpenMap = OpenMap(),
  val interlines: IntervalsQuery<Long, Interline> = IntervalsQuery.empty(),
  val editorEntity: EditorEntity? = null,
)

val gutterPadding: Dp = 4.dp
