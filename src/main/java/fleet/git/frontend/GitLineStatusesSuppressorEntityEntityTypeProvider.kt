/*
 * Gives the suppressor entity type to rhizomedb through EntityTypeProvider; the getter builds a
 * new list on every read.
 */
package fleet.git.frontend

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

@Suppress("unused")
object GitLineStatusesSuppressorEntityEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>> get() {
    return listOf(GitLineStatusesSuppressorEntity)
  }
}
