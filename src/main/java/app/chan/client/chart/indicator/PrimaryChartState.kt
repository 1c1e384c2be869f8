/*
 * Holds the market bars and chart layout values, and computes moving-average and Bollinger-band
 * series from the bars' close prices. Each series is stored in a mutable map on first request and
 * returned from that map afterwards.
 */
package app.chan.client.chart.indicator

import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Size
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.indicator.boll.BOLLIndicatorConfig
import app.chan.client.chart.model.BOLLData
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.model.MarketData
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.ext.TechnicalIndicators
import kotlin.math.sqrt

@Stable
data class PrimaryChartState(
    val securityType: SecurityType? = null,
    val klineFreq: KlineFreq? = null,
    val markets: List<MarketData> = emptyList(),
    val chartSize: Size = Size.Zero,
    private val isMouseExited: Boolean = false,
    val leftPositionY: Float = 28F,
    private val maCache: MutableMap<Int, List<Double>> = mutableMapOf(),
    private val emaCache: MutableMap<Int, List<Double>> = mutableMapOf(),
    private val bollCache: MutableMap<String, List<BOLLData>> = mutableMapOf(),
) {
    /**
     * Returns an empty list when there are no bars, the period is not positive, or the period
     * exceeds the bar count; with 15 bars, period 20 gives an empty list.
     */
    private fun computeSma(period: Int): List<Double> {
        if (markets.isEmpty() || period <= 0) return emptyList()
        if (period > markets.size) return emptyList()
        val closes = markets.map { it.close }
        return TechnicalIndicators.simpleMovingAverage(closes, period)
    }

    /**
     * Unlike computeSma, a period longer than the series is not rejected here but passed on to
     * exponentialMovingAverage.
     */
    private fun computeEma(period: Int): List<Double> {
        if (markets.isEmpty() || period <= 0) return emptyList()
        val closes = markets.map { it.close }
        return TechnicalIndicators.exponentialMovingAverage(closes, period)
    }

    /**
     * Produces exactly one band per bar, so the result lines up index for index with markets.
     */
    private fun computeBoll(config: BOLLIndicatorConfig): List<BOLLData> {
        val period = config.period
        if (markets.isEmpty() || period <= 0) return emptyList()
        // 收盘价数组
        val closes = markets.map { it.close }
        // 初始化结果列表
        val result = MutableList(markets.size) { BOLLData(0.0, 0.0, 0.0) }

        for (i in closes.indices) {
            // Early bars use a shortened window; with period 20 at i = 5, start is 0 and size is
            // 6.
            val start = (i - period + 1).coerceAtLeast(0)
            val end = i
            val size = end - start + 1

            // 计算均值
            var sum = 0.0
            for (j in start..end) sum += closes[j]
            val mean = sum / size

            // 计算标准差
            var variance = 0.0
            for (j in start..end) {
                val diff = closes[j] - mean
                variance += diff * diff
            }
            // Divides by the window size rather than size minus one, giving the population
            // standard deviation.
            val stdDev = sqrt(variance / size)

            // 赋值 BOLL 上下轨和中轨
            result[i] = BOLLData(
                middle = mean,
                upper = mean + config.standardDeviationMultiplier * stdDev,
                lower = mean - config.standardDeviationMultiplier * stdDev
            )
        }

        return result
    }

    /**
     * The cache key is only the period, so two configs with equal periods share one entry.
     */
    fun getMa(config: MAConfig): List<Double> {
        val period = config.period
        return maCache.getOrPut(period) {
            computeSma(period)
        }
    }

    fun getEma(config: MAConfig): List<Double> {
        val period = config.period
        return emaCache.getOrPut(period) {
            computeEma(period)
        }
    }

    fun getBoll(config: BOLLIndicatorConfig): List<BOLLData> {
        // Joins period and multiplier, e.g. 20 and 2.0 give "20_2.0", so bands with different
        // multipliers are cached apart.
        val key = "${config.period}_${config.standardDeviationMultiplier}"
        return bollCache.getOrPut(key) { computeBoll(config) }
    }
}
