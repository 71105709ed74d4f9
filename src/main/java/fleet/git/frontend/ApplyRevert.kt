package fleet.git.frontend

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff

/** Reverts (or, when not revertible, toggles the inline diff of) the change at lineNumber. */
context(changeScope: ChangeScope)
fun DocumentDiff.applyRevert(editor: EditorEntity, lineNumber: Long, revertible: Boolean) {
  GitGutterToggleDiffAction(this, editor, lineNumber, revertible).invoke(changeScope)
}
