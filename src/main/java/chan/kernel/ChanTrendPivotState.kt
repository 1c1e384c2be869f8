/*
 * Immutable holder grouping movement units, trend structures, pivot entries and produced pivots,
 * each defaulting to empty.
 */
package chan.kernel

internal data class ChanTrendPivotState(
    val units: ChanVector<ChanMovement> = ChanVector.empty(),
    val structures: List<Trend> = emptyList(),
    val entries: ChanVector<ChanTrendPivotEntry> = ChanVector.empty(),
    val output: ChanVector<Pivot> = ChanVector.empty()
)
