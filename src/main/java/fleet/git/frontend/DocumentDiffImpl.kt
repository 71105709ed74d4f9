/*
 * Adapts a side-by-side diff between an old and a current document to DocumentDiff. Every query
 * calls diff() again and passes both documents' current text, so the lambda runs once per call.
 */
package fleet.git.frontend

import fleet.common.document.DocumentEntity
import fleet.diff.common.DiffFragment
import fleet.diff.common.SideBySideDiff
import fleet.diff.frontend.DocumentDiff

internal data class DocumentDiffImpl(override val oldDocument: DocumentEntity, val document: DocumentEntity, val diff: () -> SideBySideDiff) : DocumentDiff {
  override fun isEmpty(): Boolean = diff().isEmpty()

  override fun query(): Sequence<Pair<DiffFragment, DiffFragment>> = diff().query(oldDocument.text, document.text)

  override fun queryByRightOffset(offset: Long): Pair<DiffFragment, DiffFragment>? = diff().queryByRightOffset(oldDocument.text, document.text, offset)

  /**
   * forward sets the direction in which right-side fragments are read from offset.
   */
  fun queryRight(offset: Long, forward: Boolean): Sequence<DiffFragment> = diff().queryRight(oldDocument.text, document.text, offset, forward)
}
