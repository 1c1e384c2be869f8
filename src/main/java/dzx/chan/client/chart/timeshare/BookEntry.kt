package dzx.chan.client.chart.timeshare

/**
 * 分时图上一个已确认笔端点：分钟槽、价格，以及是否为买方（底）端点。
 */
data class BookEntry(val index: Int, val price: Double, val buy: Boolean)
