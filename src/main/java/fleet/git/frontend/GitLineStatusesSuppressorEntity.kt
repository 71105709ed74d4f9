/*
 * Lets any number of suppressor entities hide git line statuses for an editor. Each entity carries
 * one suppressor in its required attribute. isLineStatusesSuppressed asks every existing entity in
 * turn and stops at the first suppressor that says yes.
 */
@file:JvmName("GitLineStatusesSuppressorEntityKt")

package fleet.git.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.common.document.EditorEntity

data class GitLineStatusesSuppressorEntity(override val eid: EID) : Entity {

  companion object : EntityType<GitLineStatusesSuppressorEntity>(GitLineStatusesSuppressorEntity::class, ::GitLineStatusesSuppressorEntity) {
    val SuppressAttr: Attributes<GitLineStatusesSuppressorEntity>.Required<GitLineStatusesSuppressor> = requiredTransient<GitLineStatusesSuppressor>("suppress")
  }

  val suppressor: GitLineStatusesSuppressor by SuppressAttr
}

fun EditorEntity.isLineStatusesSuppressed(): Boolean {
  // With no suppressor entities, any returns false, so line statuses stay visible.
  return GitLineStatusesSuppressorEntity.all().any { it.suppressor.suppress(this) }
}
