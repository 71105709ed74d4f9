/*
 * Draws the Git gutter of an editor: coloured status strips for added, modified, deleted and
 * conflict lines, and the date and author labels of blame chunks. A GutterExtenderProvider
 * resolves the editor entity and creates one hovered-line state that all lines share. For each
 * visible line it builds a LineStatusDiff covering that line and the next, then hands it to
 * lineStatus. lineStatus adds click and hover handling, where a click reverts through
 * DocumentDiff.applyRevert inside changeAsync, and paints the strips that lineStatusRect returns,
 * with widths that grow on hover. The blame helpers shape the labels on the dispatch thread, size
 * the columns from the widest label, tint chunks by age and open the blamed commit on click.
 */
package fleet.git.frontend

import andel.intervals.Interval
import andel.intervals.IntervalsQuery
import andel.lines.Interline
import andel.lines.Line
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.areAnyPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.noriaComposed
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import fleet.common.document.EditorEntity
import fleet.compose.foundation.drawRRect
import fleet.compose.theme.components.modifiers.clickable
import fleet.compose.theme.components.modifiers.menu
import fleet.compose.theme.components.modifiers.tooltip
import fleet.compose.theme.contrast
import fleet.compose.theme.density
import fleet.compose.theme.graphics.applyAlpha
import fleet.compose.theme.keys.ThemeKeys
import fleet.compose.theme.keys.textAttrs
import fleet.compose.theme.theme
import fleet.compose.theme.unit.toHeight
import fleet.compose.theme.util.ceil
import fleet.diff.frontend.ConflictMarkupEntity
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.GutterDiffLineStatus
import fleet.diff.frontend.GutterDiffLineType
import fleet.diff.frontend.HoveredStatusLine
import fleet.diff.frontend.LineStatusDiff
import fleet.fastutil.longs.LongOpenHashSet
import fleet.frontend.LocalPluginScope
import fleet.frontend.layout.ShowOpts
import fleet.frontend.layout.WindowEntity
import fleet.frontend.navigation.navigate
import fleet.frontend.ui.editor.GutterExtender
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.frontend.ui.editor.deleteLineStatusHeight
import fleet.frontend.ui.editor.lineStatusWidth
import fleet.frontend.ui.editor.lineStatusWidthWithoutHover
import fleet.frontend.ui.layout.window.LocalWindowEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.util.EnumSet
import fleet.util.enumSetOf
import fleet.util.enumSetOfNone
import fleet.util.openmap.OpenMap
import noria.ClosureContext
import noria.NoriaContext
import noria.memo
import noria.model.components.editor.editorScheme
import noria.ui.components.editor.EditorData
import noria.ui.components.editor.gutterPadding
import noria.ui.layout.CullingLayout
import noria.windowManagement.api.WindowManager
import noria.windowManagement.extensions.isDispatchThread

/**
 * Builds a provider whose statuses are always enabled and whose clicks revert through the plugin
 * scope; when documentDiff is null, clicks do nothing.
 */
fun makeGutterExtenderProviderForDiff(
  pluginScope: PluginScope,
  documentDiff: DocumentDiff?,
): GutterExtenderProvider = makeGutterExtenderProviderForDiff(documentDiff, { _, _ -> true }) { editor, lineNumber, revertible ->
  if (documentDiff != null) {
    // The revert runs as an asynchronous change, so the click handler returns without waiting for
    // the document to update.
    pluginScope.changeAsync {
      documentDiff.applyRevert(editor, lineNumber, revertible)
    }
  }
}


// Newer commits get a stronger tint; the newest few share the upper half of the alpha range.
@Composable
internal fun NoriaContext.blameChunkColor(heat: Int, count: Int): Color {
  // pos grows as heat falls. With count 10, coldest is 5: heat 2 gives pos 8 and alpha 0.5 + 0.5 *
  // 3 / 5 = 0.8, while heat 8 gives pos 2 and alpha 0.25 + 0.25 * 2 / 5 = 0.35. With count 4, heat
  // 1 gives pos 3 and alpha 0.25 + 0.75 * 3 / 4 = 0.8125.
  val pos = count - heat
  val fromHot = 0.25f
  val fromWarm = 0.5f
  val warmCommits = 5

  val baseColor = theme[ThemeKeys.gitDiffBackgroundBlame]
  // Returning early here keeps the divisions below from using a zero count.
  if (count == 0) {
    return baseColor
  }
  if (count < warmCommits) {
    return baseColor.applyAlpha(fromHot + (1 - fromHot) * pos / count)
  }
  val coldest = count - warmCommits
  return if (pos >= coldest) {
    baseColor.applyAlpha(fromWarm + (1 - fromWarm) * (pos - coldest) / warmCommits)
  }
  else {
    baseColor.applyAlpha(fromHot + (fromWarm - fromHot) * pos / coldest)
  }
}

/**
 * Draws the date and author labels of one blame chunk from text layouts that were shaped earlier,
 * keyed by label string.
 */
@Composable
private fun NoriaContext.BlameChunkDateAndAuthor(
    blameChunk: HeatedBlameChunk,
    dates: Map<String, TextLayoutResult>,
    names: Map<String, TextLayoutResult>,
    dateWidth: Dp,
    topHalfLeading: Dp,
    baseline: Dp,
    lastLine: Boolean,
    modifier: Modifier = Modifier,
) {
  val textColor = theme[ThemeKeys.textTertiary].applyAlpha(contrast)
  // Both paddings are rounded to whole pixels before use, so the labels sit on pixel boundaries.
  val datePadding = with(density) { 8.dp.roundToPx().toFloat() }
  val namePadding = with(density) { gutterPadding.roundToPx().toFloat() }

  // Drawn in the line's own coordinates: the viewport starts at the line's origin.
  BlameChunkDateAndAuthorLayout(lastLine, blameChunk, dateWidth, namePadding, baseline, topHalfLeading, IntRect(0, 0, 0, 0), dates, names, textColor, datePadding)
}


/**
 * Renders the blame cell of one visible line at the fixed blame column width. Only the first line
 * of a chunk shows its labels, but every line of the chunk carries the interactions.
 */
@Composable
internal fun NoriaContext.blameInfo(
  visibleLine: GutterExtender.VisibleLine,
  editorData: EditorData,
  documentDiff: DocumentDiff?,
  blameChunk: Interval<Long, HeatedBlameChunk>?,
  lineStatuses: LineStatusDiff?,
  blameWidth: Dp,
  dateWidth: Dp,
  firstLine: Boolean,
  dates: Map<String, TextLayoutResult>,
  names: Map<String, TextLayoutResult>,
  blame: GitBlameEntity,
) {
  val lineNumber = visibleLine.text.lineNumber

  // Statuses are looked up by line number; without a LineStatusDiff every status is null, so
  // chunkColor stays null.
  val status = lineStatuses?.getStatus(lineNumber)
  // chunkColor is non-null only for ADDED, DELETED and MODIFIED lines whose theme attributes have
  // a background.
  val chunkColor = status?.type?.let { type ->
    when (type) {
      GutterDiffLineType.ADDED -> {
        theme.textAttrs(editorScheme.diffAdded)
      }
      GutterDiffLineType.DELETED -> {
        theme.textAttrs(editorScheme.diffDeleted)
      }
      GutterDiffLineType.MODIFIED -> {
        theme.textAttrs(editorScheme.diffModified)
      }
      else -> null
    }
  }?.backgroundColor
  val deleted = status?.type == GutterDiffLineType.DELETED
  val statusNext = lineStatuses?.getStatus(lineNumber + 1)
  val deletedEdge = statusNext?.type == GutterDiffLineType.DELETED
  val pluginScope = LocalPluginScope.current
  val window = LocalWindowEntity.current

  // Tooltip, click and menu are attached only when a chunk exists and the line is either deleted
  // or has no diff background; changed lines get a plain cell.
  Row(modifier = Modifier.width(blameWidth).let { mod ->
    if (blameChunk != null && (chunkColor == null || deleted)) {
      val chunk = blameChunk.data.guilty

      mod.tooltip {
        Column {}
      }.clickable({
        // A click opens the blamed commit; the menu offers the actions of BlameInfoMenuItems for
        // the same chunk.
        blameClickHandler(blame, chunk, pluginScope, window)
      }).menu(BlameInfoMenuItems(pluginScope, blame, chunk, window))
    } else {
      mod
    }
  }) {
    Box(propagateMinConstraints = true) {
      // The baseline passed down is paddingTop plus the layout baseline, so the labels line up
      // with the editor text of that line.
      if (blameChunk != null && firstLine) {
        BlameChunkDateAndAuthor(
            blameChunk.data,
            dates,
            names,
            dateWidth,
            visibleLine.metrics.paddingTop,
            visibleLine.metrics.paddingTop + visibleLine.layout.baseline,
            visibleLine.lastLine,
        )
      }
    }
  }
}

// Opens the blamed commit in the history tab, then the commit's diff for the blamed file.
private fun blameClickHandler(blame: GitBlameEntity, chunk: BlameChunk, pluginScope: PluginScope, window: WindowEntity?) {
  // The saga is tied to the repository, and the lookup and navigation below run inside it.
  pluginScope.saga(blame.repository, name = "open commit from blame") {
    // A cached commit is reused only when its parents are loaded; otherwise it is loaded again. If
    // that also yields null, the saga ends without navigating.
    val commit = blame.repository.findCommit(chunk.commit)?.takeIf { it.parentsLoaded }
      ?: blame.repository.withGitOrNotification("open commit") {
        loadCommit(blame.repository, chunk.commit)
      }
      ?: return@saga
    navigate(
      gitHistoryTabTypeId,
      GitHistoryTabLocation.Repository(commit.repository.worktree, null, commit.asRef(), null),
      ShowOpts(requestFocus = true, preview = false, relativeTo = window),
    )
    // The history tab is focused first, then the commit's diff for the blamed file opens as a
    // preview beside the same window.
    commit.showCommitTab(blame.fileAddress, ShowOpts(preview = true, relativeTo = window))
  }
}

/**
 * Renders the status cell of one line at the full status width and the line's total height, so the
 * hover target does not shrink with the narrow strip.
 */
@Composable
internal fun NoriaContext.lineStatus(
  visibleLine: GutterExtender.VisibleLine,
  hoveredStatusLineNumber: MutableState<Long?>,
  documentDiff: DocumentDiff?,
  lineStatuses: LineStatusDiff,
  defaultColor: Color?,
  editorEntity: EditorEntity,
) {
  val lineNumber = visibleLine.text.lineNumber

  // The next line's status is needed because a deletion is drawn as a marker at the bottom edge of
  // the line above it.
  val status = lineStatuses.getStatus(lineNumber).type
  val statusNext = lineStatuses.getStatus(lineNumber + 1).type

  var modifier: Modifier = Modifier

  // an unchanged line followed by a deletion reverts the deletion below it
  modifier = when (status) {
    GutterDiffLineType.SAME, GutterDiffLineType.CONFLICT -> {
      if (statusNext == GutterDiffLineType.DELETED) {
        modifier.linePointerInput(documentDiff, editorEntity, hoveredStatusLineNumber, lineNumber + 1, true)
      } else {
        modifier
      }
    }
    else -> {
      // Every other status, including DELETED on the line itself, targets this line.
      modifier.linePointerInput(documentDiff, editorEntity, hoveredStatusLineNumber, lineNumber, true)
    }
  }

  // The rectangles are computed during composition, where theme reads and width animations are
  // allowed. The Canvas only runs the draw lambdas that come back.
  val lineStatusesRects = lineStatusRect(visibleLine, lineStatuses, defaultColor, hoveredStatusLineNumber)
  Canvas(modifier.size(lineStatusWidth, visibleLine.metrics.totalHeight)) {
    for ((offset, draw) in lineStatusesRects) {
      // Each piece is drawn at its own offset inside the cell, for example below the interline
      // above the first line of a block.
      val o = offset.toOffset()
      translate(o.x, o.y, draw)
    }
  }
}

/**
 * The deletion marker at the top of a line rounds only its bottom corners, so the rounded edge
 * points into the line.
 */
private fun deleteRoundingStyleTop(): EnumSet<GitLineStatusRounding> = enumSetOf(GitLineStatusRounding.Bottom)

/**
 * The marker at the bottom of a line rounds only its top corners.
 */
private fun deleteRoundingStyleBottom(): EnumSet<GitLineStatusRounding> = enumSetOf(GitLineStatusRounding.Top)

/**
 * Animates between the hovered and normal strip widths over 50 ms with no delay.
 */
@Composable
private fun NoriaContext.animatedGutterWidth(isHovered: Boolean): State<Dp> {
  return animateDpAsState(
      if (isHovered) lineStatusWidth else lineStatusWidthWithoutHover,
      animationSpec = tween(50, 0),
  )
}

/**
 * Returns the main strip as an offset and a draw lambda. Example: with totalHeight 30dp and an
 * interline of 6dp above the first line of a block, the strip starts at 6dp and is 24dp tall. The
 * last line also drops the interline below it, but only while the diff interline is opened.
 */
@Composable
internal fun NoriaContext.fullLineStatusRect(visibleLine: GutterExtender.VisibleLine, gutterDiffLine: GutterDiffLineStatus, isHovered: Boolean, color: Color): Pair<DpOffset, DrawScope.() -> Unit> {
  val top =
    if (gutterDiffLine.isFirstLine) visibleLine.metrics.interlineHeightAbove
    else 0.dp
  val bottom =
    if (gutterDiffLine.isLastLine && gutterDiffLine.isDiffInterlineOpened) visibleLine.metrics.interlineHeightBelow
    else 0.dp

  val height = visibleLine.metrics.totalHeight - top - bottom
  val width by animatedGutterWidth(isHovered)
  val lineStatusRounding = roundingStyleFor(gutterDiffLine)

  val lineStatusRect: DrawScope.() -> Unit = {
    drawGitLineStatus(lineStatusRounding, color, Size(width.toPx(), height.toPx()))
  }
  return DpOffset(0.dp, top) to lineStatusRect
}


// A modified block with an opened diff interline below keeps its bottom edge square.
private fun roundingStyleFor(status: GutterDiffLineStatus): EnumSet<GitLineStatusRounding> = when {
  // A single-line block is rounded at both ends, and the middle lines of a block have no rounding.
  status.isFirstLine && status.isLastLine -> when {
    status.isDiffInterlineOpened && status.type == GutterDiffLineType.MODIFIED -> enumSetOf(GitLineStatusRounding.Top)
    else -> enumSetOf(GitLineStatusRounding.Top, GitLineStatusRounding.Bottom)
  }
  status.isFirstLine -> enumSetOf(GitLineStatusRounding.Top)
  status.isLastLine -> when {
    status.isDiffInterlineOpened && status.type == GutterDiffLineType.MODIFIED -> enumSetOfNone<GitLineStatusRounding>()
    else -> enumSetOf(GitLineStatusRounding.Bottom)
  }
  else -> enumSetOfNone<GitLineStatusRounding>()
}

/**
 * The corner radius is half the width, so rounded ends are semicircles: a strip 4px wide gets a
 * radius of 2px. drawRRect takes the corners in the order top start, top end, bottom end, bottom
 * start.
 */
internal fun DrawScope.drawGitLineStatus(
  rounding: EnumSet<GitLineStatusRounding>,
  color: Color,
  size: Size,
  topLeft: Offset = Offset.Zero,
) {
  val cornerRadius = size.width / 2
  val topStart = if (rounding.contains(GitLineStatusRounding.Top)) cornerRadius else 0f
  val topEnd = if (rounding.contains(GitLineStatusRounding.Top)) cornerRadius else 0f
  val bottomStart = if (rounding.contains(GitLineStatusRounding.Bottom)) cornerRadius else 0f
  val bottomEnd = if (rounding.contains(GitLineStatusRounding.Bottom)) cornerRadius else 0f
  drawIntoCanvas {
    it.drawRRect(Rect(topLeft, size), color, topStart, topEnd, bottomEnd, bottomStart)
  }
}


/**
 * Collects up to three pieces for a line: the full strip, a deletion marker at the top and a
 * deletion marker at the bottom, in that order of drawing.
 */
@Composable
private fun NoriaContext.lineStatusRect(
  visibleLine: GutterExtender.VisibleLine,
  lineStatuses: LineStatusDiff,
  defaultColor: Color?,
  hoveredStateLineNumber: State<Long?>,
): List<Pair<DpOffset, DrawScope.() -> Unit>> {
  val lineNumber = visibleLine.text.lineNumber
  val hoveredLine by hoveredStateLineNumber

  val gutterDiffLine = lineStatuses.getStatus(lineNumber)
  val res = mutableListOf<Pair<DpOffset, DrawScope.() -> Unit>>()
  // SAME and DELETED lines get a full strip only when the caller passes a defaultColor.
  val defaultLinesColor = setOf(GutterDiffLineType.SAME, GutterDiffLineType.DELETED)

  if (!defaultLinesColor.contains(gutterDiffLine.type) || defaultColor != null) {
    // A strip is highlighted when the hovered line is in the same changed range as this line, so
    // hovering any line lights up the whole block.
    val isHovered = (!defaultLinesColor.contains(gutterDiffLine.type)) && hoveredLine?.let { lineStatuses.checkInOneRange(lineNumber, it) } ?: false
    val color = getLineStatusColor(gutterDiffLine.type, defaultColor, isHovered)

    res.add(fullLineStatusRect(visibleLine, gutterDiffLine, isHovered, color))
  }

  // marker for a deletion right above this line
  if (visibleLine.layout.from == visibleLine.text.fromChar && gutterDiffLine.type == GutterDiffLineType.DELETED) {
    val isTopHovered = hoveredLine?.let { lineNumber == it } ?: false
    val color = getLineStatusColor(GutterDiffLineType.DELETED, defaultColor = null, isHovered = isTopHovered)
    val deleteRoundingStyle = deleteRoundingStyleTop()
    val width by animatedGutterWidth(isTopHovered)
    val deletedTop: DrawScope.() -> Unit = {
      drawGitLineStatus(deleteRoundingStyle, color, Size(width.toPx(), deleteLineStatusHeight.toPx()))
    }
    res.add(DpOffset.Zero to deletedTop)
  }

  // marker for a deletion right below this line
  if (visibleLine.layout.to == visibleLine.text.toCharIncludingSeparator && lineStatuses.getStatus(lineNumber + 1).type == GutterDiffLineType.DELETED) {
    val isBottomHovered = hoveredLine?.let { lineNumber + 1 == it } ?: false
    val color = getLineStatusColor(GutterDiffLineType.DELETED, defaultColor = null, isHovered = isBottomHovered)
    val width by animatedGutterWidth(isBottomHovered)
    val deleteRoundingStyle = deleteRoundingStyleBottom()
    val deletedBottom: DrawScope.() -> Unit = {
      drawGitLineStatus(deleteRoundingStyle, color, Size(width.toPx(), deleteLineStatusHeight.toPx()))
    }
    // The marker is moved up by the height of an interline bound below the line, so it sits above
    // that interline: with a 30dp line and a 10dp interline, its bottom edge lands at 20dp.
    val diffLineHeight =
      gutterDiffLine.diffInterline?.let {
        if (it.binding == Interline.Binding.BelowLine) it.height.toHeight(visibleLine.height) else 0.dp
      } ?: 0.dp
    res.add(
      DpOffset(0.dp, (visibleLine.metrics.totalHeight - deleteLineStatusHeight - diffLineHeight))
    to deletedBottom)
  }

  return res
}

/**
 * CONFLICT ignores hover, and DELETED prefers the caller's defaultColor. Any other type, such as
 * SAME, needs a defaultColor or this throws. lineStatusRect only reaches that case when
 * defaultColor is non-null.
 */
@Composable
internal fun NoriaContext.getLineStatusColor(type: GutterDiffLineType, defaultColor: Color?, isHovered: Boolean): Color = when (type) {
  GutterDiffLineType.CONFLICT -> theme[ThemeKeys.gitDiffBackgroundConflict]
  GutterDiffLineType.ADDED -> if (isHovered) theme[ThemeKeys.gitDiffBackgroundAdded] else theme[ThemeKeys.gitDiffBackgroundAddedInactive]
  GutterDiffLineType.MODIFIED -> if (isHovered) theme[ThemeKeys.gitDiffBackgroundModified] else theme[ThemeKeys.gitDiffBackgroundModifiedInactive]
  GutterDiffLineType.DELETED -> defaultColor ?: if (isHovered) theme[ThemeKeys.gitDiffBackgroundDeleted] else theme[ThemeKeys.gitDiffBackgroundDeletedInactive]
  else -> defaultColor ?: error("Unreachable")
}

// Click handling plus tracking of the hovered status line.
internal fun Modifier.coreLinePointerInput(
  hoveredStatusLineNumber: MutableState<Long?>,
  lineNumber: Long,
  revertible: Boolean,
  onClick: ClosureContext.(line: Long, revertible: Boolean) -> Unit,
): Modifier = onClick { onClick(ClosureContext, lineNumber, revertible) }.pointerHoverIcon(PointerIcon.Hand).onPointerEvent(PointerEventType.Enter) { enterEvent ->
  if (!enterEvent.buttons.areAnyPressed) {
    hoveredStatusLineNumber.value = lineNumber
  }

}.onPointerEvent(PointerEventType.Exit) {
  if (hoveredStatusLineNumber.value == lineNumber) {
    hoveredStatusLineNumber.value = null
  }
}

/**
 * Wrapped in noriaComposed so the plugin scope can be read from composition locals when the
 * modifier is applied.
 */
private fun Modifier.linePointerInput(
  diff: DocumentDiff?,
  editorEntity: EditorEntity,
  hoveredStatusLineNumber: MutableState<Long?>,
  lineNumber: Long,
  revertible: Boolean,
): Modifier = noriaComposed { noriaContext ->
  with(noriaContext) {
    val pluginScope = LocalPluginScope.current
    Modifier.coreLinePointerInput(hoveredStatusLineNumber, lineNumber, revertible) { line, lineRevertible ->
      if (diff != null) {
        pluginScope.changeAsync { diff.applyRevert(editorEntity, line, lineRevertible) }
      }
    }
  }
}

/**
 * The main provider: it builds the status gutter for an editor, and the caller chooses how clicks
 * and the enabled check behave.
 */
fun makeGutterExtenderProviderForDiff(
  documentDiff: DocumentDiff?,
  isLineStatusesEnabled: (NoriaContext, EditorEntity) -> Boolean = { _, _ -> true },
  onClick: ClosureContext.(editor: EditorEntity,
                           lineNumber: Long,
                           revertible: Boolean) -> Unit
): GutterExtenderProvider = GutterExtenderProvider { editorDataState ->

  val editorEntity = memo { editorDataState.value?.editorEntity }
  // With no editor entity the provider yields no extender at all.
  if (editorEntity == null) {
    null
  } else {

    // One hovered-line state per editor, shared by all of its lines and exposed through the
    // OpenMap under HoveredStatusLine.
    val hoveredStateLineNumber = remember { mutableStateOf<Long?>(null) }
    // Evaluated once per provider composition, not once per line.
    val isLineStatusesEnabled = isLineStatusesEnabled(this, editorEntity)
    GutterExtender(
        0.dp,
        OpenMap { this[HoveredStatusLine] = hoveredStateLineNumber },
    ) { visibleLine ->
      if (isLineStatusesEnabled) {
        val lineNumber = visibleLine.text.lineNumber
        // Covers this line and the next, because lineStatus and lineStatusRect both read
        // lineNumber + 1.
        val lineStatuses = buildLineStatusDiff(documentDiff, lineNumber, lineNumber + 1)
        lineStatus(visibleLine, hoveredStateLineNumber, documentDiff, lineStatuses, null, editorEntity)
      }
    }
  }
}


/**
 * A visible line counts as a conflict line when a conflict interval is found at its start offset;
 * null conflicts give an empty set.
 */
internal fun conflictLines(conflicts: ConflictMarkupEntity?, visibleLines: List<Line>): LongOpenHashSet = LongOpenHashSet(visibleLines.mapNotNull {
  if (conflicts?.intervals?.query(it.from, it.from)?.firstOrNull() != null) {
    it.lineIdx
  } else {
    null
  }
})

/**
 * Measures each distinct label once and skips repeated labels; null chunks give an empty map.
 */
internal fun shapeBlameLabels(
  textStyle: TextStyle,
  blameChunks: Iterable<BlameChunk>?,
  getLabel: BlameChunk.() -> String,
  fontFamilyResolver: FontFamily.Resolver,
  density: Density,
  windowManager: WindowManager,
): Map<String, TextLayoutResult> {
  // require throws IllegalArgumentException when called off the dispatch thread.
  require(windowManager.isDispatchThread()) { "Text shaping outside of the main thread is not safe" }
  val textMeasurer = TextMeasurer(fontFamilyResolver, density, LayoutDirection.Ltr, 0)
  return buildMap {
    blameChunks?.forEach {
      val label = getLabel(it)
      if (!containsKey(label)) {
        put(label, textMeasurer.measure(label, textStyle))
      }
    }
  }
}

@Composable
internal fun NoriaContext.blameWidth(
        dates: Map<String, TextLayoutResult>,
        names: Map<String, TextLayoutResult>,
): Pair<Dp, Dp> {
  // The widest label is rounded up to whole pixels before conversion: 61.3px at density 2 becomes
  // 62px, which is 31dp. No labels gives 0dp.
  val dateWidth = with(density) { dates.values.maxOfOrNull { it.multiParagraph.width }?.let { ceil(it).toDp() } } ?: 0.dp

  val namesWidth = with(density) { names.values.maxOfOrNull { it.multiParagraph.width }?.let { ceil(it).toDp() } } ?: 0.dp

  // The first result is the date column with 8dp and gutterPadding added; the second is the author
  // column with gutterPadding on both sides. An empty column stays at 0dp.
  val blameWidth = if (dateWidth > 0.dp) dateWidth + 8.dp + gutterPadding else dateWidth
  val authorWidth = if (namesWidth > 0.dp) namesWidth + gutterPadding * 2 else namesWidth

  return blameWidth to authorWidth
}

/**
 * Returns a provider that never yields an extender.
 */
fun GitBlameGutterExtenderProviderImpl(): GutterExtenderProvider = GutterExtenderProvider { _ ->
  null
}

fun buildLineStatusDiff(
  documentDiff: DocumentDiff?,
  fromLine: Long,
  toLineInclusive: Long,
  editorInterlines: IntervalsQuery<Long, Interline> = IntervalsQuery.empty(),
  conflictLines: LongOpenHashSet = LongOpenHashSet(),
): LineStatusDiff = when (documentDiff) {
  // Without a diff, every line in the range reports SAME; otherwise the diff's queryRight ranges
  // are passed on as a list, together with interlines and conflict lines.
  null -> LineStatusDiff.same(fromLine, toLineInclusive)
  else -> fleet.diff.frontend.buildLineStatusDiff(
    documentDiff.queryRight().toList(),
    fromLine,
    toLineInclusive,
    editorInterlines,
    conflictLines)
}
