/*
 * Immutable snapshot of pens, segments, entries that each pair a segment with scanner state, and
 * output pivots; every vector defaults to empty.
 */
package chan.kernel

internal data class ChanBoundedPivotState(
    val pens: ChanVector<ChanMovement> = ChanVector.empty(),
    val segments: ChanVector<Segment2> = ChanVector.empty(),
    val entries: ChanVector<ChanBoundedPivotEntry> = ChanVector.empty(),
    val output: ChanVector<Pivot> = ChanVector.empty(),
)
