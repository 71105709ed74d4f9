package fleet.git.frontend

import fleet.common.document.EditorEntity
import fleet.diff.frontend.DocumentDiff
import fleet.kernel.plugins.PluginScope
import noria.ClosureContext

private class LinePointerInputHandler(
  private val pluginScope: PluginScope,
  private val diff: DocumentDiff?,
  private val editorEntity: EditorEntity,
) :
  (ClosureContext, Long, Boolean) -> Unit {
  /**
   * The line number and the revertible flag are passed unchanged to the toggle scheduled through
   * changeAsync.
   */
  override fun invoke(context: ClosureContext, lineNumber: Long, revertible: Boolean) {
    pluginScope.changeAsync(
      LinePointerToggleDiff(diff, editorEntity, lineNumber, revertible)
    )
  }
}
