/*
 * Holds one serialized quote snapshot whose prices sit by position in the volumes array, and turns
 * it into chart rows. The accessors read fixed indices 0 to 6, so volumes needs at least seven
 * entries or they throw. toKlineItem builds an unadjusted row with separate date and minute
 * strings. toMarketData picks the date format and volume and amount scaling by frequency, and can
 * scale prices by a factor.
 */
package dzx.chan.client.model

import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketData
import dzx.chan.client.ext.datetime.formatDateTime
import dzx.chan.client.ext.datetime.fromEpochSeconds
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QuoteData(
    @SerialName("t")
    val time: Long,
    @SerialName("v")
    val volumes: List<Double>,
    @SerialName("f")
    val finished: Boolean? = null,
    @SerialName("e")
    val streamEpoch: String? = null,
    @SerialName("r")
    val revision: Long? = null,
    @SerialName("s")
    val finalizedSequence: Long? = null,
    @SerialName("bp")
    val buyPrices: List<Double> = emptyList(),
    @SerialName("bv")
    val buyVolumes: List<Double> = emptyList(),
    @SerialName("sp")
    val sellPrices: List<Double> = emptyList(),
    @SerialName("sv")
    val sellVolumes: List<Double> = emptyList(),
) {

    /**
     * Index map: 0 preClose, 1 open, 2 close, 3 high, 4 low, 5 volume, 6 amount; a shorter list
     * throws IndexOutOfBoundsException on access.
     */
    val preClose: Double get() = volumes[0]
    val open: Double get() = volumes[1]
    val close: Double get() = volumes[2]
    val high: Double get() = volumes[3]
    val low: Double get() = volumes[4]
    /**
     * toLong truncates toward zero, so 12.9 becomes 12 before any later scaling.
     */
    val volume: Long get() = volumes[5].toLong()
    val amount: Double get() = volumes[6]

    /**
     * 当前价格与昨收的变化量
     */
    val change: Double get() = close - preClose
    /**
     * 当前价格与昨收的变化比例
     */
    val changeAmount: Double get() = change * 100 / preClose

    /**
     * 转化为Kline数据，包含了行情的无复权的当前价格及其他数据（与昨收对比）
     */
    fun toKlineItem(): KlineItem {
        // 使用 Kotlin 的日期格式化
        val datetime = LocalDateTime.fromEpochSeconds(time)
        // Date and time of day are kept as two separate strings here, unlike toMarketData, which
        // uses one string.
        val date = datetime.formatDateTime("yyyy-MM-dd")
        val minute = datetime.formatDateTime("HH:mm")
        // Row order is factor, open, close, high, low, volume, amount, change, percent; volume is
        // multiplied by 100, so 12 becomes 1200.0.
        val data = listOf(
            0.0,      // K线复权因子固定为0
            open,           // 开盘价 - 原始价格
            close,          // 收盘价 - 原始价格
            high,           // 最高价 - 原始价格
            low,            // 最低价 - 原始价格
            (volume * 100).toDouble(), // 成交量（手），转换成（股）
            amount,          // 成交额
            change,          // 涨跌额
            changeAmount     // 涨跌幅
        )
        return KlineItem(date, minute, data)
    }

    /**
     * 转化为MarketData，日期格式与成交量/成交额取决于周期；选择后复权且因子大于0时，价格按该因子调整
     */
    fun toMarketData(freq: KlineFreq, adjustment: AdjustmentType = AdjustmentType.NONE, hfqFactor: Double = 1.0): MarketData {
        fun adjustedPrice(adjustFactor: Double, price: Double): Double {
            // Rounds to two decimals with half-even ties; 12.3456 at factor 1.0 gives 1234.56,
            // then 1235.0, then 12.35.
            return Math.rint(price * adjustFactor * 100.0) / 100.0
        }

        // 使用 Kotlin 的日期格式化
        val datetime = LocalDateTime.fromEpochSeconds(time)
        // Used for MONTH, WEEK and intraday frequencies; the DAY branch replaces both volume and
        // amount.
        val rawVolume = volume * 100
        var resolvedVolume = rawVolume.toDouble()
        var resolvedAmount = amount
        val date = if (freq == KlineFreq.MONTH) {
            datetime.formatDateTime("yyyy-MM")
        } else if (freq == KlineFreq.WEEK) {
            datetime.formatDateTime("yyyy-MM-dd")
        } else if (freq == KlineFreq.DAY) {
            resolvedVolume = volume.toDouble()
            // Only DAY leaves volume unscaled and divides amount by 1000, so 5000000.0 becomes
            // 5000.0.
            resolvedAmount = amount / 1000
            datetime.formatDateTime("yyyy-MM-dd")
        } else {
            datetime.formatDateTime("yyyy-MM-dd HH:mm")
        }

        // 价格为0时以收盘价代替
        val rawOpen = if (open == 0.0) close else open
        val rawHigh = if (high == 0.0) close else high
        val rawLow = if (low == 0.0) close else low
        // Prices are scaled only for HFQ with a positive factor; index 0 still stores hfqFactor
        // unchanged.
        val adjustFactor = if (adjustment == AdjustmentType.HFQ && hfqFactor > 0.0) hfqFactor else 1.0

        val data = listOf(
            hfqFactor,                          // K线复权因子为 hfqFactor
            adjustedPrice(adjustFactor, rawOpen),   // 开盘价 - 按复权因子调整
            adjustedPrice(adjustFactor, close),     // 收盘价 - 按复权因子调整
            adjustedPrice(adjustFactor, rawHigh),   // 最高价 - 按复权因子调整
            adjustedPrice(adjustFactor, rawLow),    // 最低价 - 按复权因子调整
            resolvedVolume,                           // 成交量
            resolvedAmount,                             // 成交额
            change, changeAmount
        )

        return MarketData(date, data)
    }
}
