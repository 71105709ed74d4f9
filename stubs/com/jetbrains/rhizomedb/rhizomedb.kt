// Stand-in for the host's com.jetbrains.rhizomedb package (the in-memory entity store).
package com.jetbrains.rhizomedb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class RefFlags { CASCADE_DELETE, CASCADE_DELETE_BY, UNIQUE }

/** The one store: entities by eid with their attribute values. Reads and changes hold its lock. */
object Db {
  internal val entities = LinkedHashMap<EID, Entity>()
  internal val types = HashMap<EID, EntityType<*>>()
  internal val values = HashMap<EID, LinkedHashMap<Attributes<*>.Attribute<*>, Any?>>()
  private var nextEid = 1
  private var dirty = 0L
  private val _version = MutableStateFlow(0L)

  /** Grows after each change that wrote something; watch it to re-render or to wait for quiet. */
  val version: StateFlow<Long> get() = _version

  fun <T> read(f: () -> T): T = synchronized(this) { f() }

  /**
   * A change that throws keeps whatever it wrote before the throw, with nothing rolled back,
   * though the version is still bumped if anything was written.
   */
  fun <T> write(f: () -> T): T = synchronized(this) {
    val before = dirty
    try {
      f()
    } finally {
      if (dirty != before) _version.value = dirty
    }
  }

  internal fun touch() {
    dirty++
  }

  internal fun newEid(): EID = nextEid++

  internal fun value(eid: EID, attr: Attributes<*>.Attribute<*>): Any? = read { values[eid]?.get(attr) }

  internal fun has(eid: EID, attr: Attributes<*>.Attribute<*>): Boolean = read { values[eid]?.containsKey(attr) == true }
}

open class Attributes<E : Entity> {
  abstract inner class Attribute<T>(val name: String, val flags: Set<RefFlags>) {
    override fun toString(): String = name
  }

  inner class Required<T>(name: String, flags: Set<RefFlags> = emptySet()) : Attribute<T>(name, flags) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T = Db.read {
      if (!Db.has(thisRef.eid, this)) error("$thisRef has no value for required attribute $name")
      Db.value(thisRef.eid, this) as T
    }
  }

  inner class Optional<T>(name: String, flags: Set<RefFlags> = emptySet()) : Attribute<T>(name, flags) {
    @Suppress("UNCHECKED_CAST")
    operator fun getValue(thisRef: Entity, property: KProperty<*>): T? = Db.value(thisRef.eid, this) as T?
  }

  /**
   * The serializer argument is ignored here, so values stay in memory as the objects written, with
   * no encoding.
   */
  fun <T> requiredValue(name: String, serializer: KSerializer<T>): Required<T> = Required(name)
  fun <T> optionalValue(name: String, serializer: KSerializer<T>): Optional<T> = Optional(name)
  fun <T : Entity> requiredRef(name: String, vararg flags: RefFlags): Required<T> = Required(name, flags.toSet())
  fun <T : Entity> optionalRef(name: String, vararg flags: RefFlags): Optional<T> = Optional(name, flags.toSet())
  fun <T> requiredTransient(name: String): Required<T> = Required(name)
  fun <T> optionalTransient(name: String): Optional<T> = Optional(name)
}

abstract class EntityType<E : Entity>(val kClass: KClass<E>, internal val ctor: (EID) -> E) : Attributes<E>() {
  @Suppress("UNCHECKED_CAST")
  fun all(): List<E> = Db.read { Db.entities.values.filter { Db.types[it.eid] === this } as List<E> }

  fun single(): E = all().single()

  fun singleOrNull(): E? = all().singleOrNull()

  override fun toString(): String = kClass.simpleName ?: "EntityType"
}

fun Entity.exists(): Boolean = Db.read { Db.entities.containsKey(eid) }

fun <E : Entity> E?.takeIfExists(): E? = this?.takeIf { it.exists() }

/** Some entity whose [attr] equals [value] (the first created, when several have it). */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> entityOnNonUniqueAttribute(attr: Attributes<E>.Attribute<V>, value: V): E? = Db.read {
  Db.entities.values.firstOrNull { Db.values[it.eid]?.let { vs -> vs.containsKey(attr) && vs[attr] == value } == true } as E?
}

/** What a `change {}` body runs on: create, write and delete entities. */
class ChangeScope internal constructor() {
  fun <E : Entity> new(type: EntityType<E>, init: ChangeScope.(E) -> Unit = {}): E {
    val entity = type.ctor(Db.newEid())
    Db.entities[entity.eid] = entity
    Db.types[entity.eid] = type
    Db.values[entity.eid] = LinkedHashMap()
    Db.touch()
    init(entity)
    return entity
  }

  operator fun <T> Entity.set(attr: Attributes<*>.Required<T>, value: T) = write(this, attr, value)

  operator fun <T> Entity.set(attr: Attributes<*>.Optional<T>, value: T?) = write(this, attr, value)

  @JvmName("setRequired")
  fun <T> set(entity: Entity, attr: Attributes<*>.Required<T>, value: T) = write(entity, attr, value)

  @JvmName("setOptional")
  fun <T> set(entity: Entity, attr: Attributes<*>.Optional<T>, value: T?) = write(entity, attr, value)

  private fun write(entity: Entity, attr: Attributes<*>.Attribute<*>, value: Any?) {
    val vs = Db.values[entity.eid] ?: error("$entity does not exist")
    if (value == null) vs.remove(attr) else vs[attr] = value
    Db.touch()
  }

  /** Deletes [entity], what it owns (CASCADE_DELETE) and what is owned by it (CASCADE_DELETE_BY); drops refs to it. */
  fun delete(entity: Entity) {
    val vs = Db.values.remove(entity.eid) ?: return
    Db.entities.remove(entity.eid)
    Db.types.remove(entity.eid)
    Db.touch()
    vs.forEach { (attr, v) -> if (RefFlags.CASCADE_DELETE in attr.flags && v is Entity) delete(v) }
    fun isRef(v: Any?) = v is Entity && v.eid == entity.eid
    Db.values.entries.filter { (_, other) -> other.values.any(::isRef) }.forEach { (eid, other) ->
      val refs = other.entries.filter { isRef(it.value) }
      if (refs.any { RefFlags.CASCADE_DELETE_BY in it.key.flags }) Db.entities[eid]?.let { delete(it) }
      else refs.forEach { other.remove(it.key) }
    }
  }
}

internal val changeScope = ChangeScope()

/** Runs [f] as one change under the store's lock (reentrant). */
fun <T> runChange(f: ChangeScope.() -> T): T = Db.write { changeScope.f() }
