/*
 * Pairs a Segment2 with its pivot scanner state and a vector of Pivot values.
 */
package chan.kernel

internal data class ChanBoundedPivotEntry(
    val segment: Segment2,
    val scanner: ChanPivotScannerState,
    val global: ChanVector<Pivot>,
)
