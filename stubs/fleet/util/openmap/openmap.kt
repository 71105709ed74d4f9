// Stand-in for the host's fleet.util.openmap package (maps keyed by typed keys).
package fleet.util.openmap

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentHashMapOf

/** A typed key; the value stored under it has type [V]. */
interface Key<V>

/** An immutable map from typed keys to values. */
open class OpenMap(internal val map: PersistentMap<Key<*>, Any?> = persistentHashMapOf()) {
  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(key: Key<V>): V? = map[key] as V?

  override fun toString(): String = map.toString()
}

fun OpenMap(build: MutableBoundedOpenMap.() -> Unit): OpenMap =
  MutableBoundedOpenMap.from(persistentHashMapOf()).apply(build).persistent()

class MutableBoundedOpenMap private constructor(private var map: PersistentMap<Key<*>, Any?>) {
  @Suppress("UNCHECKED_CAST")
  operator fun <V> get(key: Key<V>): V? = map[key] as V?

  operator fun <V> set(key: Key<V>, value: V) {
    map = map.put(key, value)
  }

  fun persistent(): OpenMap = OpenMap(map)

  companion object {
    fun from(map: PersistentMap<Key<*>, Any?>): MutableBoundedOpenMap = MutableBoundedOpenMap(map)
  }
}
