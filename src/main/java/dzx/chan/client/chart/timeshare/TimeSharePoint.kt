package dzx.chan.client.chart.timeshare

/**
 * 分时图中的单个分钟点。
 */
data class TimeSharePoint(
    val slot: Int,
    val date: String,
    val time: String,
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val volumeShares: Double,
    val amountYuan: Double,
    val averagePrice: Double?
)
