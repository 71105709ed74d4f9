package fleet.git.frontend

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class GitLineStatusesSuppressorEntity(override val eid: EID) : Entity {

  companion object : EntityType<GitLineStatusesSuppressorEntity>(GitLineStatusesSuppressorEntity::class, ::GitLineStatusesSuppressorEntity) {
    /**
     * Required, so every suppressor entity carries a suppressor object; it is declared transient
     * rather than as a regular attribute.
     */
    val SuppressAttr: Attributes<GitLineStatusesSuppressorEntity>.Required<GitLineStatusesSuppressor> = requiredTransient<GitLineStatusesSuppressor>("suppress")
  }

  /**
   * Read through SuppressAttr.
   */
  val suppressor: GitLineStatusesSuppressor by SuppressAttr
}
