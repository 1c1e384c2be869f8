/*
 * Extension helpers that turn K-line bars into time-ordered lists without duplicates. Both
 * aggregateByFreq and toMarketData go through dedupeByDateTime, and formatTime trims a MarketData
 * time to the frequency's precision.
 */
package app.chan.client.util

import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketData

/** 按 getDateTime(freq) 去重（同一时间保留最后一条），并按时间升序排列。 */
fun Iterable<KlineItem>.dedupeByDateTime(freq: KlineFreq): List<KlineItem> {
    val seen = mutableMapOf<String, KlineItem>()
    for (item in this) {
        seen[item.getDateTime(freq)] = item
    }
    // Keys are sorted as strings, so the result is in time order only while getDateTime gives
    // fixed-width text.
    return seen.entries.sortedBy { it.key }.map { it.value }
}

fun KlineResponse.aggregateByFreq(freq: KlineFreq): KlineResponse =
    copy(finalizedBars = finalizedBars.dedupeByDateTime(freq))

/**
 * currentBar is appended last, so it replaces a finalized bar with the same time.
 */
fun KlineResponse.toMarketData(freq: KlineFreq): List<MarketData> =
    (finalizedBars + listOfNotNull(currentBar)).dedupeByDateTime(freq).map { item ->
        MarketData(item.getDateTime(freq), item.values)
    }

fun formatTime(data: MarketData, freq: KlineFreq): String = when (freq) {
    KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30 -> data.time.take(16)
    KlineFreq.DAY, KlineFreq.WEEK -> data.time.take(10)
    KlineFreq.MONTH -> data.time.take(7)
    KlineFreq.NONE -> data.time
}
