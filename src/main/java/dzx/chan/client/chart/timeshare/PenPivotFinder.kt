package dzx.chan.client.chart.timeshare

/** Finds the deepest nested pivot whose slot range contains [index] and whose price range contains [value]. */
internal fun findPivot(nodes: List<TimeSharePenPivot>, index: Int, value: Double): TimeSharePenPivot? {
    // Later pivots win where ranges overlap, and a matching child is preferred over its parent.
    for (pivot in nodes.asReversed()) {
        if (index !in pivot.startSlot..pivot.endSlot || value < pivot.low || value > pivot.high) continue
        return findPivot(pivot.children, index, value) ?: pivot
    }
    return null
}

internal fun isSmallLayout(inComparison: Boolean, width: Float, height: Float): Boolean =
    inComparison && (width < 800f || height < 360f)
