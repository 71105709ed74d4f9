// Stand-in for the host's fleet.diff.frontend package (document diffs, gutter line statuses, deltas).
package fleet.diff.frontend

import andel.intervals.Interval
import andel.intervals.IntervalsQuery
import andel.lines.Interline
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.takeIfExists
import fleet.api.FileAddress
import fleet.common.document.DocumentEntity
import fleet.common.document.EditorEntity
import fleet.diff.common.DiffFragment
import fleet.fastutil.longs.LongOpenHashSet
import fleet.frontend.ui.editor.GutterExtenderProvider
import fleet.kernel.plugins.PluginScope
import fleet.util.openmap.Key

/** A document (the right side) against [oldDocument] (the left side). */
interface DocumentDiff {
  val oldDocument: DocumentEntity

  fun isEmpty(): Boolean

  fun query(): Sequence<Pair<DiffFragment, DiffFragment>>

  fun queryByRightOffset(offset: Long): Pair<DiffFragment, DiffFragment>?

  fun queryRight(): Sequence<DiffFragment> = query().map { it.second }
}

enum class GutterDiffLineType { SAME, ADDED, MODIFIED, DELETED, CONFLICT }

/** A DELETED status belongs to the line right after the deleted lines. */
data class GutterDiffLineStatus(
  val type: GutterDiffLineType,
  val isFirstLine: Boolean = false,
  val isLastLine: Boolean = false,
  val isDiffInterlineOpened: Boolean = false,
  val diffInterline: DiffInterline? = null,
)

/** The old lines of a change block, shown between the editor's lines. */
data class DiffInterline(val left: DiffFragment, val right: DiffFragment) : Interline {
  override val binding: Interline.Binding get() = if (right.isEmpty) Interline.Binding.AboveLine else Interline.Binding.BelowLine
  override val height: Float get() = (left.endLineExcluding - left.startLine).toFloat()
}

/** Where the hovered line number of a gutter is kept in its extender's map. */
object HoveredStatusLine : Key<MutableState<*>>

private fun DiffFragment.covers(line: Long): Boolean = line in startLine until endLineExcluding || isEmpty && line == startLine

/** The status of each line from [from] to [toInclusive]; other lines are SAME. */
class LineStatusDiff(private val from: Long, private val statuses: List<GutterDiffLineStatus>, private val fragments: List<DiffFragment>) {
  fun getStatus(line: Long): GutterDiffLineStatus = statuses.getOrNull((line - from).toInt()) ?: same

  /** Whether both lines belong to one change block. */
  fun checkInOneRange(a: Long, b: Long): Boolean {
    val block = fragments.indexOfFirst { it.covers(a) }
    return block >= 0 && fragments[block].covers(b)
  }

  override fun toString(): String = statuses.withIndex().joinToString("\n") { (i, s) -> "${from + i}: ${s.type}" }

  companion object {
    private val same = GutterDiffLineStatus(GutterDiffLineType.SAME)

    fun same(from: Long, toInclusive: Long): LineStatusDiff = LineStatusDiff(from, List((toInclusive - from + 1).toInt().coerceAtLeast(0)) { same }, emptyList())
  }
}

/** Line statuses from the right sides of a diff's blocks; [conflictLines] are CONFLICT. */
fun buildLineStatusDiff(
  fragments: List<DiffFragment>,
  from: Long,
  toInclusive: Long,
  interlines: IntervalsQuery<Long, Interline>,
  conflictLines: LongOpenHashSet,
): LineStatusDiff {
  val opened = interlines.asIterable().mapNotNull { it.data as? DiffInterline }
  val statuses = (from..toInclusive).map { line ->
    val fragment = fragments.firstOrNull { it.covers(line) }
    val interline = fragment?.let { f -> opened.firstOrNull { it.right == f } }
    when {
      line in conflictLines -> GutterDiffLineStatus(GutterDiffLineType.CONFLICT, true, true)
      fragment == null -> GutterDiffLineStatus(GutterDiffLineType.SAME)
      else -> GutterDiffLineStatus(
        when {
          fragment.isEmpty -> GutterDiffLineType.DELETED
          fragment.kind == DiffFragment.Kind.INSERTED -> GutterDiffLineType.ADDED
          else -> GutterDiffLineType.MODIFIED
        },
        isFirstLine = line == fragment.startLine,
        isLastLine = fragment.isEmpty || line == fragment.endLineExcluding - 1,
        isDiffInterlineOpened = interline != null,
        diffInterline = interline,
      )
    }
  }
  return LineStatusDiff(from, statuses, fragments)
}

/**
 * The change block at [lineNumber] of the editor's document: [revertible] puts its old lines back in
 * the document; otherwise its inline diff is opened or closed.
 */
fun ChangeScope.toggleDiffAtLine(diff: DocumentDiff, editorEntity: EditorEntity, lineNumber: Int, gutter: Boolean, revertible: Boolean) {
  val (left, right) = diff.query().firstOrNull { it.second.covers(lineNumber.toLong()) } ?: return
  if (revertible) {
    val oldLines = diff.oldDocument.text.split("\n")
    val lines = editorEntity.document.text.split("\n")
    val text = lines.subList(0, right.startLine.toInt()) + oldLines.subList(left.startLine.toInt(), left.endLineExcluding.toInt()) +
      lines.subList(right.endLineExcluding.toInt(), lines.size)
    set(editorEntity.document, DocumentEntity.textAttr, text.joinToString("\n"))
  } else {
    val interlines = editorEntity.interlines.asIterable().toList()
    val toggled = interlines.filterNot { (it.data as? DiffInterline)?.right == right }
      .let { if (it.size < interlines.size) it else it + Interval(right.startOffset, right.endOffsetExcluding, DiffInterline(left, right)) }
    set(editorEntity, EditorEntity.interlinesAttr, IntervalsQuery.of(toggled.map { Triple(it.from, it.to, it.data) }))
  }
}

/** Conflict markers of a document: each interval is one conflict's text. */
data class ConflictMarkupEntity(override val eid: EID) : Entity {
  val document: DocumentEntity by documentAttr
  val intervals: IntervalsQuery<Long, Any?> by intervalsAttr

  companion object : EntityType<ConflictMarkupEntity>(ConflictMarkupEntity::class, ::ConflictMarkupEntity) {
    val documentAttr = requiredRef<DocumentEntity>("document")
    val intervalsAttr = requiredTransient<IntervalsQuery<Long, Any?>>("intervals")
  }
}

sealed interface DeltaLocation {
  data class WorkingCopy(val offset: Long) : DeltaLocation
}

/** One changed file of a list of changes: its path before ([oldPath]) and now ([currentPath]). */
interface Delta {
  val oldPath: FileAddress?
  val currentPath: FileAddress? get() = null

  suspend fun defaultNavigateLocation(): DeltaLocation?
}

val Delta.path: FileAddress get() = currentPath ?: oldPath!!

/** An editor shown as one side of a diff, with the gutter it gets there. */
data class DiffEditorData(val editor: EditorEntity, val gutterExtenderProvider: GutterExtenderProvider? = null)

fun maybeDiffEditorData(pluginScope: PluginScope, editor: EditorEntity?, gutterExtenderProvider: GutterExtenderProvider? = null): DiffEditorData? =
  editor?.takeIfExists()?.let { DiffEditorData(it, gutterExtenderProvider) }

/** A delta's diff: the old side, the new side, and whether they differ at all. */
data class PatchEntry(val left: DiffEditorData?, val right: DiffEditorData?, val isEmpty: Boolean)

fun patchEntry(left: DiffEditorData?, right: DiffEditorData?, isEmpty: Boolean): PatchEntry? =
  if (left == null && right == null) null else PatchEntry(left, right, isEmpty)

data class DeltaPlaqueTextColors(val added: Color, val modified: Color, val deleted: Color, val conflict: Color)

/** What has the focus in a list of deltas: a delta's row or one of its diff editors. */
sealed interface DeltasViewFocusState {
  data class Delta(val delta: fleet.diff.frontend.Delta) : DeltasViewFocusState
  data class Editor(val editor: EditorEntity) : DeltasViewFocusState
}
