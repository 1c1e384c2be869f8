package dzx.chan.client.chart.indicator.kdj

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Size
import app.chan.client.chart.model.IndexRange
import app.chan.client.chart.model.KdjData
import app.chan.client.chart.model.MarketData
import app.chan.client.chart.model.MinMax
import kotlin.math.max
import kotlin.math.min

/**
 * KDJ 指标状态管理
 * 
 * @param markets 市场数据列表
 * @param warmupMarkets 预热数据列表（用于计算早期周期的准确值）
 * @param rsvPeriod RSV 周期（默认 9，代表 9天最高最低）
 * @param kPeriod K 值平滑系数（默认 3，代表 2/3 旧值 + 1/3 新值）
 * @param dPeriod D 值平滑系数（默认 3，代表 2/3 旧值 + 1/3 新值）
 */
@Stable
class KDJIndicatorState(
    private val markets: List<MarketData> = emptyList(),
    private val warmupMarkets: List<MarketData> = emptyList(),
    private val rsvPeriod: Int = 9,
    private val kPeriod: Int = 3,
    private val dPeriod: Int = 3
) {
    // 指标区域尺寸状态
    private val sizeState = mutableStateOf(Size.Zero)

    var size: Size
        get() = sizeState.value
        set(size) {
            sizeState.value = size
        }

    // 缓存：上次的可见范围及其 Y 轴范围
    private var lastRange: IndexRange? = null
    private var cachedRange: MinMax<Double>? = null

    /**
     * Computed once per instance. New inputs need a new instance, which rememberKDJIndicatorState
     * creates when its keys change.
     */
    val kdjValues: List<KdjData> by lazy {
        computeKdj()
    }

    /**
     * 计算 KDJ 值
     *
     * KDJ 计算公式：
     * RSV  = (Ct - Ln) / (Hn - Ln) * 100
     * K    = (k*(n-1) + RSV) / n，n=kPeriod
     * D    = (d*(n-1) + K) / n，n=dPeriod
     * J    = 3*K - 2*D
     *
     * 初始值：K=RSV, D=K
     */
    private fun computeKdj(): List<KdjData> {
        // Warmup data alone yields nothing. Non-positive periods also return an empty list.
        if (markets.isEmpty() || rsvPeriod <= 0 || kPeriod <= 0 || dPeriod <= 0) {
            return emptyList()
        }

        // 将预热数据和市场数据合并用于计算
        val allMarkets = warmupMarkets + markets
        // Dropping this many entries leaves exactly one KdjData per market.
        val warmupCount = warmupMarkets.size

        // 计算完整的KDJ数据（包括预热部分）
        val allKdjData = mutableListOf<KdjData>()
        // Null until the first bar, so K and D both start at that bar's RSV.
        var lastK: Double? = null
        var lastD: Double? = null

        for (i in allMarkets.indices) {
            var lastL = Double.POSITIVE_INFINITY
            var lastH = Double.NEGATIVE_INFINITY
            // The window is clipped at the start. With rsvPeriod 9, i = 3 uses bars 0..3 only.
            val start = max(0, i - rsvPeriod + 1)

            // 查找 rsvPeriod 周期内的最高价和最低价
            for (index in start..i) {
                lastH = max(lastH, allMarkets[index].high)
                lastL = min(lastL, allMarkets[index].low)
            }

            // 计算 RSV
            val currentRSV = if (lastH - lastL == 0.0) {
                // A flat window, where high equals low, is treated as midpoint.
                50.0  // 避免除零，当最高价等于最低价时，RSV为50
            } else {
                (allMarkets[i].close - lastL) / (lastH - lastL) * 100.0
            }

            // 平滑 K 值: K = (k*(kPeriod-1) + RSV) / kPeriod
            val currentK = lastK?.let { k ->
                (k * (kPeriod - 1) + currentRSV) / kPeriod
            } ?: currentRSV

            // 平滑 D 值: D = (d*(dPeriod-1) + K) / dPeriod
            val currentD = lastD?.let { d ->
                (d * (dPeriod - 1) + currentK) / dPeriod
            } ?: currentK

            // 计算 J 值: J = 3*K - 2*D
            val currentJ = 3 * currentK - 2 * currentD

            // Example with kPeriod 3: lastK 50 and RSV 80 give K = (100 + 80) / 3 = 60. With D 50,
            // J = 80. J can leave 0..100.
            allKdjData.add(KdjData(currentK, currentD, currentJ))

            lastK = currentK
            lastD = currentD
        }

        // 丢弃预热期间的数据，只返回市场数据对应的部分
        return allKdjData.drop(warmupCount)
    }

    /**
     * 计算 Y 轴显示范围
     * 基于当前可见的 KDJ 数据动态计算
     */
    fun computeYRange(kdjData: List<KdjData>, visibleRange: IndexRange): MinMax<Double> {
        if (kdjData.isEmpty()) return MinMax(0.0, 100.0)

        // 缓存命中检查
        if (lastRange == visibleRange && cachedRange != null) {
            return cachedRange!!
        }

        val start = max(0, visibleRange.first)
        // end is exclusive and capped at kdjData.size.
        val end = min(visibleRange.last, kdjData.size)

        if (start >= end) return MinMax(0.0, 100.0)

        // Starting at 0 and 100 means the range always covers 0..100, and only values outside it
        // widen it.
        var minVal = 0.0
        var maxVal = 100.0

        // 在可见范围内找 K、D、J 的最小和最大值
        for (i in start until end) {
            val data = kdjData[i]
            minVal = min(minVal, min(data.k, min(data.d, data.j)))
            maxVal = max(maxVal, max(data.k, max(data.d, data.j)))
        }

        // 添加 5% 的边距
        val padding = if (maxVal - minVal == 0.0) 1.0 else (maxVal - minVal) * 0.05

        // Example: min -20 and max 120 give padding 7, so the range is -27..127.
        val result = MinMax(minVal - padding, maxVal + padding)
        lastRange = visibleRange
        cachedRange = result

        return result
    }
}
