/*
 * Builds the git gutter viewport for the lines on screen. It maps the first and last visible
 * lines' character offsets to line numbers in the current text. It then derives a line-status diff
 * for that range, memoized in the Noria context, and passes it to DiffGutterForLine with the
 * enable flag, hover state and click handler.
 */
package fleet.git.frontend

import andel.lines.Line
import andel.text.textLines
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.frontend.ui.editor.GutterExtender
import noria.ClosureContext
import noria.NoriaContext
import noria.memo
import noria.ui.components.editor.EditorData

private class GitGutterViewportBuilder(
  private val editorDataState: State<EditorData>,
  private val documentDiff: DocumentDiff,
  private val isLineStatusesEnabled: Boolean,
  private val hoveredStateLineNumberState: MutableState<Long?>,
  private val onClick: (ClosureContext, EditorEntity, Long, Boolean) -> Unit,
  private val editorEntity: EditorEntity,
) : (NoriaContext, List<Line>) -> GutterExtender.Viewport {
  override fun invoke(editorContext: NoriaContext, visibleLines: List<Line>): GutterExtender.Viewport {
    // Read once so the text and interlines come from the same editor snapshot.
    val data = editorDataState.value
    val textLines = data.text.view().textLines()
    // visibleLines must be non-empty, since first() and last() throw otherwise; the start uses the
    // first line's from offset and the end the last line's to offset.
    val startLine = textLines.atCharOffset(visibleLines.first().from).lineNumber
    val endLine = textLines.atCharOffset(visibleLines.last().to).lineNumber

    val viewportRegionDiff = editorContext.memo {
      buildLineStatusDiff(documentDiff, startLine, endLine, data.interlines)
    }
    return GutterExtender.Viewport(
      DiffGutterForLine(
        isLineStatusesEnabled,
        viewportRegionDiff,
        hoveredStateLineNumberState,
        onClick,
        editorEntity,
      )
    )
  }

}
