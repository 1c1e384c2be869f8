/*
 * Derives volume-panel values from the market list: a padded min/max for a visible index range,
 * the pixel-to-volume mapping for the current size, and volume moving averages per period.
 * volumeRange caches only its last range, while getMa caches by period until the lists' combined
 * hash changes.
 */
package dzx.chan.client.chart.indicator.vol

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.MAConfig
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.MinMax
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.ext.longMovingAverage

@Stable
class VolumeIndicatorState(
    private val securityType: SecurityType,
    val freq: KlineFreq,
    val markets: List<MarketData>,
    private val warmupMarkets: List<MarketData>,
) {
    private val sizeState: MutableState<Size> = mutableStateOf(Size.Zero)
    var size: Size
        get() = sizeState.value
        set(value) { sizeState.value = value }

    private var _lastRange: IndexRange? = null
    private var _lastMinMax: MinMax<Long>? = null

    /**
     * Scans volumes from range.first up to but not including range.last, then pads both ends by 5%
     * of the spread; e.g. 100..300 gives a gap of 10 and 90..310, while equal volumes get no
     * padding.
     */
    fun volumeRange(range: IndexRange): MinMax<Long> {
        if (markets.isEmpty()) return MinMax(0L, 0L)
        if (_lastRange == range && _lastMinMax != null) return _lastMinMax!!

        var min = markets[range.first].volume
        var max = markets[range.first].volume
        for (i in (range.first + 1) until range.last) {
            if (markets[i].volume < min) min = markets[i].volume
            if (markets[i].volume > max) max = markets[i].volume
        }
        val delta = max - min
        val gap = if (delta == 0L) 0L else (delta * 0.05).toLong()
        val result = MinMax(min = min - gap, max = max + gap)

        _lastRange = range
        _lastMinMax = result
        return result
    }

    /**
     * Pixel 0 maps to volMin + volRange and size.height maps to volMin; e.g. height 200, pixel 50,
     * volMin 0 and volRange 1000 give 750.
     */
    fun pixelToVolume(pixel: Float, volMin: Long, volRange: Long): Long {
        return (volMin + (1.0 - pixel / size.height) * volRange).toLong()
    }

    // MA 缓存：period → 成交量均线（数据变化时清空）
    private var _lastHash: Int = 31 * warmupMarkets.hashCode() + markets.hashCode()
    private val maCache: MutableMap<Int, List<Long>> = mutableMapOf()

    private fun computeMovingAverage(period: Int): List<Long> {
        if (markets.isEmpty() || period <= 0) return emptyList()
        val warmupLen = warmupMarkets.size
        // Warmup bars come first so the average already has history at the first visible bar;
        // dropping warmupLen realigns the result with markets.
        val all = (warmupMarkets + markets).map { it.volume }
        val maResult = all.longMovingAverage(period)
        return if (maResult.isEmpty()) {
            emptyList()
        } else {
            maResult.drop(warmupLen)
        }
    }

    fun getMa(config: MAConfig): List<Long> {
        if (markets.isEmpty()) {
            maCache.clear()
            return emptyList()
        }

        val currentHash = 31 * warmupMarkets.hashCode() + markets.hashCode()
        val period = config.period

        if (currentHash != _lastHash) {
            maCache.clear()
            _lastHash = currentHash
        }

        return maCache.getOrPut(period) { computeMovingAverage(period) }
    }
}
