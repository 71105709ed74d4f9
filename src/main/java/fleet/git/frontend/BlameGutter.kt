package fleet.git.frontend

import andel.lines.Line
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import fleet.common.document.EditorEntity
import fleet.diff.frontend.ConflictMarkupEntity
import fleet.frontend.ui.editor.GutterExtender
import noria.NoriaContext
import noria.ui.components.editor.EditorData

/**
 * The visible lines' change markers (against HEAD, unless suppressed for the editor) and blame.
 * Statuses are built for the visible range and the line after it, whose deletion marker shows
 * at the bottom of the last visible line.
 */
internal fun NoriaContext.BlameGutter(
  editorDataState: State<EditorData?>,
  docVsHeadDiff: GitDocumentDiff?,
  blame: GitBlameEntity?,
  isLineStatusesEnabled: Boolean,
  hoveredStateLineNumberState: MutableState<Long?>,
  editorEntity: EditorEntity,
  hasBlame: Boolean,
  gutterWidth: Dp,
  dateWidth: Dp,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  visibleRange: LongRange,
  layout: List<Line>,
): GutterExtender.Viewport {
  val editorData = editorDataState.value ?: return GutterExtender.Viewport { GutterExtender.ForLine(null, null) }
  val conflicts = ConflictMarkupEntity.all().firstOrNull { it.document == editorEntity.document }
  val lineStatuses = buildLineStatusDiff(
    docVsHeadDiff, visibleRange.first, visibleRange.last + 1, editorData.interlines, conflictLines(conflicts, layout),
  )
  return GutterExtender.Viewport(
    gitBlameGutterLineExtender(
      blame,
      isLineStatusesEnabled && GitGutterLineStatusesEnabled(this, editorEntity),
      hoveredStateLineNumberState,
      docVsHeadDiff,
      lineStatuses,
      editorEntity,
      hasBlame,
      editorData,
      gutterWidth,
      dateWidth,
      layout,
      dates,
      names,
    )
  )
}
