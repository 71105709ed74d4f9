// Stand-in for the host's fleet.util package (enum sets, small helpers).
package fleet.util

/** A read-only set of enum values. */
class EnumSet<E : Enum<E>>(private val values: Set<E>) : Set<E> by values {
  override fun toString(): String = values.toString()
  override fun equals(other: Any?): Boolean = values == other
  override fun hashCode(): Int = values.hashCode()
}

fun <E : Enum<E>> enumSetOf(vararg values: E): EnumSet<E> = EnumSet(values.toSet())

fun <E : Enum<E>> enumSetOfNone(): EnumSet<E> = EnumSet(emptySet())

fun <T : Comparable<T>> max(a: T, b: T): T = if (a >= b) a else b
