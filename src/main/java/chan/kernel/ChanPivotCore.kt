/*
 * A pivot scan position: a cursor starting at 0, an optional open pivot, and the pivots already
 * closed.
 */
package chan.kernel

internal data class ChanPivotCore(
    val cursor: Int = 0,
    val active: ChanActivePivot? = null,
    val closed: ChanVector<Pivot> = ChanVector.empty(),
)
