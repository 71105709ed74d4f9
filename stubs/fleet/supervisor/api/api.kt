// Stand-in for the host's fleet.supervisor.api package (the hosts the front end is connected to).
package fleet.supervisor.api

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

data class ShipHostEntity(override val eid: EID) : Entity {
  val connection: Any? by connectionAttr

  companion object : EntityType<ShipHostEntity>(ShipHostEntity::class, ::ShipHostEntity) {
    val connectionAttr = optionalTransient<Any>("connection")
  }
}
