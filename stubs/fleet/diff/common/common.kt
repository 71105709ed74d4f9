// Stand-in for the host's fleet.diff.common package (line diffs of two texts, by java-diff-utils).
package fleet.diff.common

import com.github.difflib.DiffUtils
import com.github.difflib.patch.DeltaType

/**
 * One side of a change block: its lines [startLine] until [endLineExcluding] and chars [startOffset]
 * until [endOffsetExcluding] (line breaks included) of that side's text. Both sides share [kind].
 */
data class DiffFragment(
  val startOffset: Long,
  val endOffsetExcluding: Long,
  val startLine: Long,
  val endLineExcluding: Long,
  val kind: Kind,
) {
  enum class Kind { INSERTED, DELETED, MODIFIED }

  val isEmpty: Boolean get() = startLine == endLineExcluding
}

/** The changed line blocks between a left (old) and a right (new) text; queries give them as offsets of the texts passed. */
class SideBySideDiff private constructor(private val blocks: List<Block>) {
  private data class Block(val leftStart: Int, val leftEnd: Int, val rightStart: Int, val rightEnd: Int, val kind: DiffFragment.Kind)

  fun isEmpty(): Boolean = blocks.isEmpty()

  fun query(left: String, right: String): Sequence<Pair<DiffFragment, DiffFragment>> {
    val leftStarts = lineStarts(left)
    val rightStarts = lineStarts(right)
    return blocks.asSequence().map {
      fragment(left, leftStarts, it.leftStart, it.leftEnd, it.kind) to fragment(right, rightStarts, it.rightStart, it.rightEnd, it.kind)
    }
  }

  /** The block whose right side holds [offset] (or, for a deletion, starts at it). */
  fun queryByRightOffset(left: String, right: String, offset: Long): Pair<DiffFragment, DiffFragment>? =
    query(left, right).firstOrNull { (_, r) -> r.startOffset <= offset && (offset < r.endOffsetExcluding || r.isEmpty && offset == r.startOffset) }

  /** Right sides from [offset] on, or before it (nearest first) when not [forward]. */
  fun queryRight(left: String, right: String, offset: Long, forward: Boolean): Sequence<DiffFragment> {
    val rights = query(left, right).map { it.second }
    return if (forward) rights.filter { it.startOffset >= offset } else rights.filter { it.startOffset < offset }.toList().asReversed().asSequence()
  }

  override fun toString(): String = blocks.toString()

  companion object {
    fun of(left: String, right: String): SideBySideDiff =
      SideBySideDiff(DiffUtils.diff(left.split("\n"), right.split("\n")).deltas.filter { it.type != DeltaType.EQUAL }.map {
        val kind = when (it.type) {
          DeltaType.INSERT -> DiffFragment.Kind.INSERTED
          DeltaType.DELETE -> DiffFragment.Kind.DELETED
          else -> DiffFragment.Kind.MODIFIED
        }
        Block(it.source.position, it.source.position + it.source.size(), it.target.position, it.target.position + it.target.size(), kind)
      })

    private fun lineStarts(text: String): List<Int> = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    private fun fragment(text: String, starts: List<Int>, from: Int, to: Int, kind: DiffFragment.Kind): DiffFragment =
      DiffFragment(starts.getOrElse(from) { text.length }.toLong(), starts.getOrElse(to) { text.length }.toLong(), from.toLong(), to.toLong(), kind)
  }
}
