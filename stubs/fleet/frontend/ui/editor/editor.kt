// Stand-in for the host's fleet.frontend.ui.editor package (the editor view and its gutter extension API).
package fleet.frontend.ui.editor

import andel.lines.Interline
import andel.lines.Line
import andel.text.Text
import andel.text.TextLine
import andel.text.textLines
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.theme.unit.toHeight
import fleet.frontend.Host
import fleet.util.openmap.Key
import fleet.util.openmap.OpenMap
import noria.NoriaContext
import noria.emit
import noria.ui.components.editor.EditorData

/** The editor entity an editor's data belongs to. */
object EditorEntityKey : Key<EditorEntity>

val lineStatusWidth: Dp = 6.dp
val lineStatusWidthWithoutHover: Dp = 4.dp
val deleteLineStatusHeight: Dp = 4.dp

/**
 * What a plug-in adds to an editor's gutter: a column [width] wide; for the visible lines ([visibleRange]
 * of line numbers, laid out as [layout]) [viewport] says what each line shows. [data] is shared with the editor.
 */
class GutterExtender(
  val width: Dp,
  val data: OpenMap,
  val viewport: NoriaContext.(visibleRange: LongRange, layout: List<Line>) -> Viewport,
) {
  /** An extender that renders [forLine] in each visible line's line status slot. */
  constructor(width: Dp, data: OpenMap, forLine: NoriaContext.(VisibleLine) -> Unit) :
    this(width, data, { _, _ -> Viewport { line -> ForLine({ forLine(line) }, null) } })

  class Viewport(val forLine: NoriaContext.(VisibleLine) -> ForLine)

  /** What one line shows: in the line status slot, and in the extender's own column. */
  class ForLine(val lineStatus: (NoriaContext.() -> Unit)?, val content: (NoriaContext.() -> Unit)?)

  class LineLayout(val from: Long, val to: Long, val lineIdx: Long, val baseline: Dp)

  class LineMetrics(val totalHeight: Dp, val paddingTop: Dp, val interlineHeightAbove: Dp, val interlineHeightBelow: Dp)

  /** A visible line: its text line, its layout, its heights; [lastLine] for the last line of the text. */
  class VisibleLine(val text: TextLine, val layout: LineLayout, val metrics: LineMetrics, val height: Dp, val lastLine: Boolean)
}

/** Gives an editor's gutter extender, or null for none. */
interface GutterExtenderProvider {
  fun NoriaContext.provide(editor: State<*>): GutterExtender?
}

@Suppress("UNCHECKED_CAST")
fun GutterExtenderProvider(provide: NoriaContext.(State<EditorData?>) -> GutterExtender?): GutterExtenderProvider =
  object : GutterExtenderProvider {
    override fun NoriaContext.provide(editor: State<*>): GutterExtender? = provide(editor as State<EditorData?>)
  }

private val lineHeight: Dp = 16.dp

/** The editor's data: its document's text, with the editor under [EditorEntityKey]. */
fun editorData(editor: EditorEntity): EditorData =
  EditorData(Text(editor.document.text), OpenMap { this[EditorEntityKey] = editor }, editor.interlines, editor)

/** The height of the interlines shown above (bound to its start) or below (bound to its end) [line]. */
private fun interlineHeight(data: EditorData, line: TextLine, binding: Interline.Binding): Dp =
  data.interlines.asIterable().filter {
    it.data.binding == binding && (if (binding == Interline.Binding.AboveLine) it.from else maxOf(it.from, it.to - 1)) in line.fromChar..line.toChar
  }.fold(0.dp) { height, it -> height + it.data.height.toHeight(lineHeight) }

/**
 * Shows [editor]: one node per line with its text, under it what each gutter extender shows for
 * the line (line status slot, then the extender's column).
 */
fun NoriaContext.Editor(editor: EditorEntity, providers: List<GutterExtenderProvider> = Host.gutterExtenderProviders) {
  val data = editorData(editor)
  val state: State<EditorData?> = mutableStateOf(data)
  emit("Editor", editor.document.fileAddress.path) {
    val extenders = providers.mapNotNull { with(it) { provide(state) } }
    val lines = data.text.view().textLines()
    val all = (0 until lines.lineCount).map { lines.line(it.toLong()) }
    val layout = all.map { Line(it.fromChar, it.toCharIncludingSeparator, it.lineNumber) }
    val viewports = extenders.map { it.viewport(this, 0L until lines.lineCount, layout) }
    all.forEach { line ->
      val above = interlineHeight(data, line, Interline.Binding.AboveLine)
      val below = interlineHeight(data, line, Interline.Binding.BelowLine)
      val visible = GutterExtender.VisibleLine(
        line,
        GutterExtender.LineLayout(line.fromChar, line.toCharIncludingSeparator, line.lineNumber, 12.dp),
        GutterExtender.LineMetrics(lineHeight + above + below, 0.dp, above, below),
        lineHeight,
        line.lineNumber == lines.lineCount - 1L,
      )
      val text = data.text.string.substring(line.fromChar.toInt(), line.toChar.toInt())
      emit("Line", "${line.lineNumber + 1}: $text") {
        viewports.forEach { viewport ->
          val forLine = viewport.forLine(this, visible)
          forLine.lineStatus?.let { emit("LineStatus", content = it) }
          forLine.content?.let { emit("Gutter", content = it) }
        }
      }
    }
  }
}
