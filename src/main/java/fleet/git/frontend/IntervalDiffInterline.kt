/*
 * Extracts an interval's interline data when it is a DiffInterline, otherwise null.
 */
package fleet.git.frontend

import andel.intervals.Interval
import andel.lines.Interline
import fleet.diff.frontend.DiffInterline

internal val IntervalDiffInterline: (Interval<Long, out Interline>) -> DiffInterline? =
  { it.data as? DiffInterline }
