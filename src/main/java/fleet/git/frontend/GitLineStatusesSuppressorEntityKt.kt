@file:JvmName("GitLineStatusesSuppressorEntityKt")

package fleet.git.frontend

import fleet.common.document.EditorEntity

/**
 * True when any suppressor claims this editor; false when no suppressor entities exist.
 */
fun EditorEntity.isLineStatusesSuppressed(): Boolean {
  return GitLineStatusesSuppressorEntity.all().any { it.suppressor.suppress(this) }
}
