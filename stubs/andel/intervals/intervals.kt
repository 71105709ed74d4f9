// Stand-in for the host's andel.intervals package (values attached to ranges of a text).
package andel.intervals

/** [data] attached to the range from [from] to [to] (end exclusive; an empty range is a point). */
data class Interval<K, out T>(val from: K, val to: K, val data: T)

interface IntervalsQuery<K : Comparable<K>, out T> {
  /** The intervals that overlap the range [from]..[to] (both inclusive), ordered by start. */
  fun query(from: K, to: K): Sequence<Interval<K, T>>

  fun asIterable(): Iterable<Interval<K, T>>

  companion object {
    fun <K : Comparable<K>, T> empty(): IntervalsQuery<K, T> = IntervalsList(emptyList())

    fun <K : Comparable<K>, T> of(intervals: List<Triple<K, K, T>>): IntervalsQuery<K, T> =
      IntervalsList(intervals.map { (from, to, data) -> Interval(from, to, data) })
  }
}

private class IntervalsList<K : Comparable<K>, T>(intervals: List<Interval<K, T>>) : IntervalsQuery<K, T> {
  private val sorted = intervals.sortedBy { it.from }

  override fun query(from: K, to: K): Sequence<Interval<K, T>> =
    sorted.asSequence().filter { it.from <= to && (it.to > from || it.from == it.to && it.to >= from) }

  override fun asIterable(): Iterable<Interval<K, T>> = sorted

  override fun toString(): String = sorted.toString()
}

fun <K : Comparable<K>, T, R> IntervalsQuery<K, T>.mapValues(f: (T) -> R): IntervalsQuery<K, R> =
  IntervalsList(asIterable().map { Interval(it.from, it.to, f(it.data)) })
