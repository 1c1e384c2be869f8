package dzx.chan.client.chart.timeshare

/**
 * 分时图上指针所在的笔中枢：分钟槽与命中的（最内层）中枢。
 */
data class TimeShareStructureEvent(val slot: Int, val pivot: TimeSharePenPivot)
