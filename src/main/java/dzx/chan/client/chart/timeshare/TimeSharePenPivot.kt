package dzx.chan.client.chart.timeshare

/** A pen pivot over a slot and price range, with its nested child pivots. */
data class TimeSharePenPivot(
    val startSlot: Int, val endSlot: Int, val high: Double, val low: Double,
    val finished: Boolean, val children: List<TimeSharePenPivot>, val commonRange: PriceRange?,
)
