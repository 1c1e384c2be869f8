/*
 * Ties one trend to its own pivot scanner state and a global pivot list.
 */
package chan.kernel

internal data class ChanTrendPivotEntry(
    val trend: Trend,
    val scanner: ChanPivotScannerState,
    val global: ChanVector<Pivot>,
)
