package fleet.git.protocol

import kotlinx.serialization.Serializable

/** A git object id: the full hex hash. */
@Serializable
data class Oid(val oid: String) {
  override fun toString(): String = oid
}
