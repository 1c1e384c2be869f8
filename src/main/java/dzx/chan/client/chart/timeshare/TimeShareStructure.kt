package dzx.chan.client.chart.timeshare

/**
 * 缠论分时结构数据。
 */
data class TimeShareStructure(
    val pivots: List<TimeSharePenPivot> = emptyList(),
    val extremes: List<BookEntry> = emptyList(),
)
