/*
 * Enablement predicate that returns true for every context and editor entity.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import noria.NoriaContext

private object DiffGutterAlwaysEnabled : (NoriaContext, EditorEntity) -> Boolean {
  override fun invoke(context: NoriaContext, editor: EditorEntity): Boolean = true
}
