/*
 * Holds RSI series for three periods over a market list, using optional earlier warmup bars to
 * seed the smoothing. The series is computed lazily from the constructor inputs, and canvas size
 * is observable Compose state. getRsiRange remembers the scale for the last index range it was
 * given.
 */
package app.chan.client.chart.indicator.rsi

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.MinMax
import app.chan.client.chart.model.RSIData
import kotlin.math.abs
import kotlin.math.max

@Stable
class RsiIndicatorState(
    private val markets: List<MarketData> = emptyList(),
    private val warmupMarkets: List<MarketData> = emptyList(),
    private val rsi1Period: Int = 6,
    private val rsi2Period: Int = 12,
    private val rsi3Period: Int = 24
) {
    private val size = mutableStateOf(Size.Zero)

    private var lastRange: IndexRange? = null
    private var cachedRange: MinMax<Double>? = null

    /**
     * Computed on first read and kept for this instance, with one entry per element of markets.
     */
    val rsiValues: List<RSIData> by lazy { computeRsiValues() }

    var canvasSize: Size
        get() = size.value
        set(value) {
            size.value = value
        }

    private fun computeRsiValues(): List<RSIData> {
        if (markets.isEmpty() || rsi1Period <= 0 || rsi2Period <= 0 || rsi3Period <= 0) {
            return emptyList()
        }

        // Warmup bars go first so the averages already have history at the first visible bar.
        // drop(warmupCount) then realigns the output with markets.
        val allMarkets = warmupMarkets + markets
        val warmupCount = warmupMarkets.size

        val rsi1Values = computeRsi(rsi1Period, allMarkets)
        val rsi2Values = computeRsi(rsi2Period, allMarkets)
        val rsi3Values = computeRsi(rsi3Period, allMarkets)

        return allMarkets.indices
            .map { i ->
                RSIData(
                    rsi1 = rsi1Values[i],
                    rsi2 = rsi2Values[i],
                    rsi3 = rsi3Values[i]
                )
            }
            .drop(warmupCount)
    }

    // Smoothed average gain relative to the smoothed average absolute change, scaled to 0..100
    private fun computeRsi(period: Int, data: List<MarketData>): DoubleArray {
        // Bar 0 has no prior close and keeps 50. For period 6 and closes 10, 11, 10.5, the first
        // step gives avgGain 1/6 over avgLoss 1/6, which is 100. The next gives 5/36 over 2/9,
        // which is 62.5. Because gain never exceeds abs(change), every value stays within 0..100.
        val result = DoubleArray(data.size) { 50.0 }
        if (data.size <= 1) return result

        var avgGain = 0.0
        var avgLoss = 0.0

        for (i in 1 until data.size) {
            val change = data[i].close - data[i - 1].close
            val gain = max(change, 0.0)
            val loss = abs(change)

            avgGain = (avgGain * (period - 1) + gain) / period
            avgLoss = (avgLoss * (period - 1) + loss) / period

            // Unchanged prices keep avgLoss at 0, which yields 50.
            result[i] = if (avgLoss == 0.0) 50.0 else (avgGain / avgLoss * 100.0)
        }

        return result
    }

    fun getRsiRange(rsiValues: List<RSIData>, range: IndexRange): MinMax<Double> {
        if (rsiValues.isEmpty()) return MinMax(0.0, 100.0)

        val cached = cachedRange
        if (lastRange == range && cached != null) {
            return cached
        }

        // Indices are clamped to 0..rsiValues.size. An empty result returns a fresh 0..100 and
        // leaves the cache untouched, while a repeated range returns the stored object.
        val min = maxOf(0, range.first)
        val max = minOf(range.last, rsiValues.size)
        if (min >= max) return MinMax(0.0, 100.0)

        return MinMax(0.0, 100.0).also {
            lastRange = range
            cachedRange = it
        }
    }
}
