/*
 * Holds a tradable item's identity plus mutable latest-price fields, and builds subscription topic
 * strings from it. Every topic is "cn/<exchange code>/<type name>/<symbol>/" plus a last segment:
 * "quote", a lowercased frequency code, or "+". Exchange code and type name are lowercased, but
 * the symbol keeps its case.
 */
package dzx.chan.client.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityExchangeSerializer
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

/**
 * 交易品种
 */
@Stable
@Serializable
data class Security(
    /**
     * 交易代码
     */
    val code: String,
    /**
     * 交易符号
     */
    val symbol: String,
    /**
     * 交易名称
     */
    val name: String,
    /**
     * 交易品种
     */
    val type: SecurityType,
    /**
     * 中文拼音
     */
    val cnspell: String = "",
    /**
     * 交易所
     */
    @Serializable(with = SecurityExchangeSerializer::class)
    val exchange: SecurityExchange = SecurityExchange.NONE,


    /**
     * 最新价
     */
    var latestPrice: Double = 0.0,
    /**
     * 涨跌
     */
    var change: Double = 0.0,
    /**
     * 涨跌幅
     */
    var pctChg: Double = 0.0
) {

    /**
     * Compares only type and code, ignoring exchange and symbol. A null argument gives false,
     * because the non-null type never equals null.
     */
    fun isSame(security: Security?) = this.type == security?.type && this.code == security.code

    /**
     * 获取订阅 最新报价 topic
     */
    val subscribeQuoteTopic: String get() {
        val market = this.exchange.code.lowercase()
        val market_type = this.type.name.lowercase()
        // For example, exchange code "AB", type named "XY" and symbol "123" give
        // "cn/ab/xy/123/quote".
        return "cn/${market}/$market_type/${symbol}/quote"
    }

    /**
     * 获取K线主题
     */
    fun getSubscribeFreqTopic(freq: KlineFreq): String {
        // A NONE frequency falls back to the quote topic instead of a frequency segment.
        if (KlineFreq.NONE == freq) {
            return subscribeQuoteTopic
        }
        val market = this.exchange.code.lowercase()
        val market_type = this.type.name.lowercase()
        return "cn/${market}/$market_type/${symbol}/${freq.code.lowercase()}"
    }

    /**
     * 订阅任意频率 最新报价
     */
    fun getSubscribeTopic(): String {
        val market = this.exchange.code.lowercase()
        val market_type = this.type.name.lowercase()
        // The "+" last segment stands for any frequency, as the method's doc says.
        return "cn/${market}/$market_type/${symbol}/+"
    }

    /**
     * 获取取消订阅频率topic
     */
    fun getUnsubscribeFreqTopic(freq: KlineFreq): String? {
        // Unlike getSubscribeFreqTopic, NONE gives null here rather than the quote topic, so
        // callers must handle null.
        if (KlineFreq.NONE == freq) {
            return null
        }
        val market = this.exchange.code.lowercase()
        val market_type = this.type.name.lowercase()
        return "cn/${market}/$market_type/${symbol}/${freq.code.lowercase()}"
    }
}
