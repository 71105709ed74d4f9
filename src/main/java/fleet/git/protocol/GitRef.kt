package fleet.git.protocol

import kotlinx.serialization.Serializable

@Serializable
sealed interface GitRef {
  /** The revision text that git understands for this ref. */
  fun toGit(): String

  @Serializable
  data class Commit(val oid: Oid) : GitRef {
    override fun toGit(): String = oid.oid
  }

  /** A full ref name such as `refs/heads/main`, or `HEAD`. */
  @Serializable
  data class Symbolic(val name: String) : GitRef {
    override fun toGit(): String = name
  }
}
