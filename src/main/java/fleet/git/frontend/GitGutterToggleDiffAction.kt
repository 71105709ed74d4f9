/*
 * A change-scope callable that toggles the inline diff at one editor line, passing the revertible
 * flag through.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.diff.frontend.toggleDiffAtLine

internal class GitGutterToggleDiffAction(
  private val documentDiff: DocumentDiff,
  private val editor: EditorEntity,
  private val lineNumber: Long,
  private val revertible: Boolean,
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    // toInt keeps only the low 32 bits of the Long line number; the fourth argument is always
    // true.
    changeScope.toggleDiffAtLine(documentDiff, editor, lineNumber.toInt(), true, revertible)
  }
}
