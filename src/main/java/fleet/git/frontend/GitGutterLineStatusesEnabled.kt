/*
 * Reports whether an editor's git gutter should show line statuses: true unless the editor
 * suppresses them, memoized per context.
 */
package fleet.git.frontend

import fleet.common.document.EditorEntity
import noria.NoriaContext
import noria.memo

internal object GitGutterLineStatusesEnabled : (NoriaContext, EditorEntity) -> Boolean {
  override fun invoke(editorContext: NoriaContext, editor: EditorEntity): Boolean =
    editorContext.memo {
      editor.isLineStatusesSuppressed().not()
    }
}
