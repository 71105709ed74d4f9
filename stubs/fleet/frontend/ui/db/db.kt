// Stand-in for the host's fleet.frontend.ui.db package (view state kept in the entity store).
package fleet.frontend.ui.db

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.runChange
import kotlinx.serialization.builtins.serializer
import noria.StateCell

/** A value kept for [owner] under [key]; it goes when its owner is deleted. */
class DurableStateEntity(override val eid: EID) : Entity {
  val owner: Entity by ownerAttr
  val key: String by keyAttr
  val value: Any? by valueAttr

  companion object : EntityType<DurableStateEntity>(DurableStateEntity::class, ::DurableStateEntity) {
    val ownerAttr = requiredRef<Entity>("owner", RefFlags.CASCADE_DELETE_BY)
    val keyAttr = requiredValue("key", String.serializer())
    val valueAttr = optionalTransient<Any>("value")
  }
}

/** The state kept in the entity store under ([entity], [key]); [init] gives its first value. */
fun <T> durableState(entity: Entity, key: String, init: () -> T): StateCell<T> = runChange {
  val state = DurableStateEntity.all().firstOrNull { it.owner == entity && it.key == key } ?: new(DurableStateEntity) {
    it[DurableStateEntity.ownerAttr] = entity
    it[DurableStateEntity.keyAttr] = key
    it[DurableStateEntity.valueAttr] = init()
  }
  object : StateCell<T> {
    @Suppress("UNCHECKED_CAST")
    override fun read(): T = state.value as T

    override fun update(f: (T) -> T) = runChange { state[DurableStateEntity.valueAttr] = f(read()) }
  }
}
