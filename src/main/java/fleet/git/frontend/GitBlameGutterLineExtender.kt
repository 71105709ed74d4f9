/*
 * Builds the gutter renderer for each visible line. It finds the heated blame chunk covering the
 * line's first character and returns up to two draw callbacks. The line-status callback exists
 * only when line statuses are enabled. The blame callback exists only when a blame entity is
 * present and hasBlame is set.
 */
package fleet.git.frontend

import andel.intervals.mapValues
import andel.lines.Line
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.LineStatusDiff
import fleet.frontend.ui.editor.GutterExtender
import noria.NoriaContext
import noria.ui.components.editor.EditorData

/**
 * On each call, every blame chunk is mapped to a heated chunk, and a zero-length range at the
 * line's first character is queried, keeping the first match. No blame or no match leaves chunk
 * null.
 */
internal fun gitBlameGutterLineExtender(
  blame: GitBlameEntity?,
  isLineStatusesEnabled: Boolean,
  hoveredStateLineNumberState: MutableState<Long?>,
  diff: DocumentDiff?,
  lineStatuses: LineStatusDiff,
  editorEntity: EditorEntity,
  hasBlame: Boolean,
  editorData: EditorData,
  blameWidth: Dp,
  dateWidth: Dp,
  visibleLines: List<Line>,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
): NoriaContext.(GutterExtender.VisibleLine) -> GutterExtender.ForLine =
  {
    val chunk =
      blame?.blame?.mapValues { blameChunk ->
        HeatedBlameChunk.heat(blameChunk, blame.heatMap.toMap())
      }?.query(
        it.text.fromChar, it.text.fromChar
      )?.firstOrNull()

    val lineStatusesExtender: (NoriaContext.() -> Unit)? =
      if (isLineStatusesEnabled)
        fun NoriaContext.() {
          // When no chunk covers the line, blameColor is null, so lineStatus gets a null default
          // color.
          val blameColor =
            chunk?.data?.run { blameChunkColor(heat, totalHeat) }

          lineStatus(
            visibleLine = it,
            hoveredStatusLineNumber = hoveredStateLineNumberState,
            documentDiff = diff,
            lineStatuses = lineStatuses,
            defaultColor = blameColor,
            editorEntity = editorEntity
          )
        }
      else
        null

    val blameExtender: (NoriaContext.() -> Unit)? =
      if (blame != null && hasBlame)
        fun NoriaContext.() {
          // isFirstLine is false when no lines are visible. Example: a chunk starting at char 40,
          // viewed with the top line at char 52, is labelled on that top line but not on the lines
          // below it.
          val isFirstLine =
            visibleLines.firstOrNull()?.let { firstLine ->
              it.layout.lineIdx == firstLine.lineIdx
            } ?: false

          // The topmost visible line also draws its chunk's date and author, so a chunk whose first
          // line is scrolled off keeps its label.
          blameInfo(
            visibleLine = it,
            editorData = editorData,
            documentDiff = diff,
            blameChunk = chunk,
            lineStatuses = lineStatuses,
            blameWidth = blameWidth,
            dateWidth = dateWidth,
            firstLine = isFirstLine || chunk?.from == it.text.fromChar,
            dates = dates,
            names = names,
            blame = blame
          )
        }
      else
        null

    GutterExtender.ForLine(
      lineStatusesExtender,
      blameExtender
    )
  }
