/*
 * Change applied in a ChangeScope that toggles the diff at one line in gutter mode, passing the
 * revertible flag; it does nothing when diff is null.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.toggleDiffAtLine

internal class LinePointerToggleDiff(private val diff: DocumentDiff?, private val editorEntity: EditorEntity, private val lineNumber: Long, private val revertible: Boolean) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) { diff?.let { changeScope.toggleDiffAtLine(editorEntity = editorEntity, diff = it, lineNumber = lineNumber.toInt(), gutter = true, revertible = revertible) } }
}
