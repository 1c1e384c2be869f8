/*
 * Holds one market bar as a time string plus a positional value list, reads each field from a
 * fixed list index, and renders volume and amount as text in Chinese units, scaled by bar
 * frequency. chanMarketData is the only mutable property.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.ext.format.formatLargeNumber
import dzx.chan.client.ext.format.formatNumber
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class MarketData(
    val time: String,
    val values: List<Double>,
    var chanMarketData: ChanMarketData? = null,
) {
    /**
     * Each getter indexes values directly, so the list needs at least nine entries or a read
     * throws; no getter reads index 0.
     */
    val open: Double get() = values[1]
    val close: Double get() = values[2]
    val high: Double get() = values[3]
    val low: Double get() = values[4]
    val volume: Long get() = values[5].toLong()
    val amount: Double get() = values[6]
    val change: Double get() = values[7]
    val changeAmount: Double get() = values[8]


    /**
     * 格式化成交量字符
     */
    fun formatVolume(freq: KlineFreq,num:Int=2): String {
        // Minute, week and month volumes are divided by 100 with integer truncation, daily ones
        // are kept as they are, and NONE yields 0.
        val value = when (freq) {
            KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30 -> this.volume / 100

            KlineFreq.DAY -> this.volume

            KlineFreq.WEEK, KlineFreq.MONTH -> this.volume/100
            KlineFreq.NONE -> 0L
        }
        // Picks the largest unit the value reaches, e.g. 1,234,567 divided by 10,000 gives
        // 123.4567, shown with 万手; negatives fall to else.
        return when (value) {
            in (0 until 10_000) -> value.formatLargeNumber(num) + "手"
            in (10_000 until 100_000_000) -> (value/10_000.0).formatNumber(num) +"万手"
            in (100_000_000 until 1_000_000_000_000) -> (value/100_000_000.0).formatNumber(num) +"亿手"
            in (1_000_000_000_000 until 10_000_000_000_000_000) -> (value/1_000_000_000_000.0).formatNumber(num) +"万亿手"
            else -> value.formatLargeNumber(num) +"手"
        }
    }


    fun formatAmount(freq: KlineFreq,num: Int = 2): String {
        if (amount.isNaN()) {
            return "--"
        }
        var value = when (freq) {
            KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30 -> this.amount

            // 日数据amount 单位是千元， 数据*1000 就是元
            KlineFreq.DAY -> this.amount * 1000.0
            // 周 月数据 单位是 元
            KlineFreq.WEEK, KlineFreq.MONTH -> this.amount
            KlineFreq.NONE -> 0.0
        }
        // Tiers the amount like volume, e.g. a daily 5,000 becomes 5,000,000, then 500 with 万元.
        return when (value) {
            in (0.0.. 9999.0) -> value.formatNumber(num) + "元"
            in (10_000.0..99_999_999.0) -> (value/10_000).formatNumber(num) +"万元"
            in (100_000_000.0..999_999_999_999.0) -> (value/100_000_000.0).formatNumber(num) +"亿元"
            in (1_000_000_000_000.0..Double.MAX_VALUE) -> (value/1_000_000_000_000.0).formatNumber(num) +"万亿元"
            else -> value.formatNumber(num) + "元"
        }
    }



}
