/*
 * Predicate keeping diff fragments that end at or before the visible line's layout end offset.
 */
package fleet.git.frontend

import fleet.diff.common.DiffFragment
import fleet.frontend.ui.editor.GutterExtender

internal class DeletedInterlineFilter(private val visibleLine: GutterExtender.VisibleLine) :
  (DiffFragment) -> Boolean {
  override fun invoke(it: DiffFragment): Boolean =
    it.endOffsetExcluding <= visibleLine.layout.to
}
