package app.chan.client.chart.model

/**
 * 区间交易统计数据
 * 
 * @property totalVolume 区间总成交量
 * @property macdGreenArea MACD负值绝对值总和（通常显示为绿色）
 * @property macdRedArea MACD正值总和（通常显示为红色）
 */
data class RangeTradingStatistics(
    val totalVolume: Long,
    val macdGreenArea: Double,
    val macdRedArea: Double
)
