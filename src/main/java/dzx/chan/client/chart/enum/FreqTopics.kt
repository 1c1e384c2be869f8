/*
 * Classifies kline frequencies and maps each one to the security's subscription topic.
 */
package dzx.chan.client.chart.enum

import dzx.chan.client.model.Security

object FreqTopics {
fun isIntradayFreq(freq: KlineFreq): Boolean = when (freq) {
    KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30 -> true
    KlineFreq.DAY, KlineFreq.WEEK, KlineFreq.MONTH, KlineFreq.NONE -> false
}

fun resolveTopic(freq: KlineFreq, stock: Security): String? {
    // Day uses the quote topic; weekly, monthly and NONE have no topic and return null.
    return when {
        freq == KlineFreq.DAY -> stock.subscribeQuoteTopic
        isIntradayFreq(freq) -> stock.getSubscribeFreqTopic(freq)
        else -> null
    }
}
}
