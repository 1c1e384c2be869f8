package dzx.chan.client.chart.indicator.macd

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.MacdData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.MinMax
import dzx.chan.client.ext.TechnicalIndicators

/**
 * State holder for the MACD indicator panel, providing MACD calculation and Y-axis range caching.
 *
 * Computes MACD values from close price market data and provides a cached method to calculate
 * the visible min/max range with padding for auto-scaling the chart's Y axis.
 *
 * When [resetAtSessionStart] is set, MACD is computed over [markets] alone with the seeded
 * variant. Otherwise [warmupMarkets] and [markets] are concatenated, the computation runs once
 * over the full sequence, and the output is trimmed to [markets].
 */
@Stable
class MACDIndicatorState(
  val markets: List<MarketData> = emptyList(),
  private val warmupMarkets: List<MarketData> = emptyList(),
  private val resetAtSessionStart: Boolean = false,
  private val difPeriod: Int = 12,
  private val deaPeriod: Int = 26,
  private val macdPeriod: Int = 9,
) {
  /** Mutable state for the current chart size. */
  var size: Size by mutableStateOf(Size.Zero)

  /** Lazily-computed MACD data list corresponding to [markets]. */
  val closePrices: List<MacdData> by lazy { computeMacdValues() }

  /** Last [IndexRange] used for min/max calculation, used for cache invalidation. */
  private var lastRange: IndexRange? = null

  /** Cached min/max result for the last computed range. */
  private var cachedMinMax: MinMax<Double>? = null

  /**
   * Computes the min/max DIF/DEA/MACD values for the visible index range with padding.
   *
   * Results are cached and reused if the index range has not changed.
   *
   * @param list The MACD data list to scan.
   * @param h The visible index range [start, end).
   * @return [MinMax] with padded bounds for auto-scaling the Y axis.
   */
  fun computeMinMax(list: List<MacdData>, h: IndexRange): MinMax<Double> {
    // An empty list returns zero bounds without reading or updating the cache.
    if (list.isEmpty()) return MinMax(0.0, 0.0)
    // Only the range is compared, so any call with an equal range returns the stored result,
    // whatever list is passed.
    if (lastRange == h && cachedMinMax != null) {
      return cachedMinMax!!
    }

    var minVal = Double.MAX_VALUE
    var maxVal = -Double.MAX_VALUE

    // The end index is exclusive, and both ends must lie within the list.
    for (i in h.first until h.last) {
      val item = list[i]
      minVal = minVal.coerceAtMost(item.dif).coerceAtMost(item.dea).coerceAtMost(item.macd)
      maxVal = maxVal.coerceAtLeast(item.dif).coerceAtLeast(item.dea).coerceAtLeast(item.macd)
    }

    val range = maxVal - minVal
    // Pads by 5% of the span, e.g. min -2 and max 8 give padding 0.5 and bounds -2.5 to 8.5. A
    // flat span gets a fixed 0.1 so the axis never has zero height.
    val padding = if (range == 0.0) 0.1 else range * 0.05

    val adjusted = MinMax(minVal - padding, maxVal + padding)
    lastRange = h
    cachedMinMax = adjusted
    return adjusted
  }

  /**
   * Runs once per instance through the lazy property. New inputs need a new instance.
   */
  private fun computeMacdValues(): List<MacdData> {
    if (resetAtSessionStart) {
      val close = markets.map { it.close }
      return TechnicalIndicators.macdSeeded(close, difPeriod, deaPeriod, macdPeriod)
    }
    val warmupCount = warmupMarkets.size
    // Warmup closes come first, so the averages have already run through them before the first
    // visible bar. E.g. 100 warmup and 50 visible bars give 150 closes, and dropping 100 keeps the
    // last 50.
    val close = (warmupMarkets + markets).map { it.close }
    val fullSeries = TechnicalIndicators.macd(close, difPeriod, deaPeriod, macdPeriod)
    return fullSeries.drop(warmupCount)
  }
}
