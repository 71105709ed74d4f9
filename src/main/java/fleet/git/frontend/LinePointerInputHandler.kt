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
   * p2 is the line number and p3 the revertible flag. Both are passed unchanged to the toggle
   * scheduled through changeAsync.
   */
  override fun invoke(p1: ClosureContext, p2: Long, p3: Boolean) {
    pluginScope.changeAsync(
      LinePointerToggleDiff(diff, editorEntity, p2, p3)
    )
  }
}
