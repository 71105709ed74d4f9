// Stand-in for the host's fleet.fastutil.longs package (sets of longs).
package fleet.fastutil.longs

class LongOpenHashSet(elements: Collection<Long> = emptyList()) : MutableSet<Long> by HashSet(elements) {
  override fun toString(): String = toList().toString()
}
