/*
 * Holds a pivot scan's movement input, a history of ChanPivotCore values, and the output pivots.
 */
package chan.kernel

internal data class ChanPivotScannerState(
    val input: ChanVector<ChanMovement> = ChanVector.empty(),
    val history: ChanVector<ChanPivotCore> = ChanVector.empty(),
    val output: ChanVector<Pivot> = ChanVector.empty(),
)
