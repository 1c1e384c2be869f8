/*
 * Sums volume and splits MACD values into negative and positive totals over an inclusive index
 * range of market data.
 */
package app.chan.client.chart.model

object RangeTradingStatisticsUtil {
/**
 * 计算指定区间的交易统计数据
 * 
 * @param marketData 市场数据列表
 * @param macdData MACD数据列表
 * @param startIndex 区间一端的索引
 * @param endIndex 区间另一端的索引
 * @return 区间统计数据
 */
fun calculateRangeStatistics(
    marketData: List<MarketData>,
    macdData: List<MacdData>,
    startIndex: Int,
    endIndex: Int
): RangeTradingStatistics {
    if (marketData.isEmpty()) {
        return RangeTradingStatistics(0L, 0.0, 0.0)
    }
    
    // Endpoints may come in either order; they are sorted and then clamped to the list, so (7, 2)
    // on 5 items gives 2..4.
    val validStart = minOf(startIndex, endIndex).coerceAtLeast(0)
    val validEnd = maxOf(startIndex, endIndex).coerceAtMost(marketData.lastIndex)
    
    // Empty when the whole range lies outside the list, for example when both endpoints are
    // negative.
    if (validStart > validEnd) {
        return RangeTradingStatistics(0L, 0.0, 0.0)
    }
    
    var totalVolume = 0L
    var macdGreenArea = 0.0
    var macdRedArea = 0.0
    
    for (i in validStart..validEnd) {
        val data = marketData[i]
        
        totalVolume += data.volume
        
        // A missing MACD entry counts as 0.0, which falls into the red branch and adds nothing.
        val macdValue = macdData.getOrNull(i)?.macd ?: 0.0
        if (macdValue < 0) {
            macdGreenArea += kotlin.math.abs(macdValue)
        } else {
            macdRedArea += macdValue
        }
    }
    
    return RangeTradingStatistics(
        totalVolume = totalVolume,
        macdGreenArea = macdGreenArea,
        macdRedArea = macdRedArea
    )
}
}
