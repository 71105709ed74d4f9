package fleet.git.frontend

import fleet.common.document.EditorEntity

/** Kept in a GitLineStatusesSuppressorEntity; true turns the change markers off for that editor. */
fun interface GitLineStatusesSuppressor {
  fun suppress(editor: EditorEntity): Boolean
}
