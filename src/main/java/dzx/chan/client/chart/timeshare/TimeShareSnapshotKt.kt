/*
 * Extends a time-share snapshot with completed 1-minute bars from earlier dates, taken from a
 * kline response. Kline items are checked and converted to bars, then merged with the snapshot's
 * existing warmup bars. The merged bars are filtered, sorted and cut to the requested count. The
 * requested count is raised only when enough bars were kept.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.SecondaryChartConfig

/** Returns a snapshot with up to [warmupCount] prior completed 1-minute bars. */
internal fun TimeShareSnapshotResponse.withWarmupBars(
    klineResponse: KlineResponse?,
    warmupCount: Int,
): TimeShareSnapshotResponse {
    // Clamps the request, so -5 becomes 0 and 5000 becomes 1000.
    val normalizedCount = warmupCount.coerceIn(0, 1000)
    val currentDate = tradeDate ?: return this
    // The snapshot is returned unchanged for a zero count, a missing response, or a count that
    // supportsWarmup accepts.
    if (normalizedCount == 0 || supportsWarmup(normalizedCount) || klineResponse == null) return this
    // Only unadjusted 1-minute klines for the same code are merged.
    if (
        klineResponse.code != code ||
        KlineFreq.of(klineResponse.freq) != KlineFreq.MINUTE1 ||
        AdjustmentType.of(klineResponse.adjustmentType) != AdjustmentType.NONE
    ) return this

    val backendWarmupBars = klineResponse.finalizedBars.mapNotNull { it.toTimeShareBar(currentDate) }
    // associateBy keeps the last bar for each date and time key, so a backend bar replaces an
    // existing bar for the same minute; the sort then restores time order so that takeLast keeps
    // the newest bars.
    val mergedBars = (warmupBars + backendWarmupBars)
        .associateBy { bar -> "${bar.date} ${bar.time}" }
        .values
        .asSequence()
        .filter { bar -> bar.isBarBeforeWithValidTime(currentDate) }
        .sortedWith(compareBy<TimeShareBar> { bar -> bar.date }.thenBy { bar -> bar.time })
        .toList()
        .takeLast(normalizedCount)

    // Only raise the requested count when enough warmup bars were kept.
    val deliveredRequestCount = if (mergedBars.size >= normalizedCount) {
        // With 200 previously requested and a count of 120, this gives 200, so the count is never
        // lowered.
        maxOf(warmupRequestedCount, normalizedCount)
    } else {
        warmupRequestedCount
    }
    return copy(warmupBars = mergedBars, warmupRequestedCount = deliveredRequestCount)
}

/**
 * Compares dates as strings.
 */
private fun TimeShareBar.isBarBeforeWithValidTime(currentDate: String): Boolean =
    date < currentDate && TimeShareBuilder2.parseMinuteIndex(time) != null

/** Converts a kline item from before [currentDate] into a warmup bar, or returns null if it is invalid. */
private fun KlineItem.toTimeShareBar(currentDate: String): TimeShareBar? {
    // Rejects items on or after currentDate, items with an unparseable time, and items with fewer
    // than seven values.
    if (date >= currentDate || TimeShareBuilder2.parseMinuteIndex(time) == null || values.size < 7) return null
    val itemOpen = open
    val itemClose = close
    val itemHigh = high
    val itemLow = low
    val itemVolume = volume
    val itemAmount = amount
    // Prices must be finite and positive; volume and amount only need to be finite and are clamped
    // to zero below.
    if (
        !itemOpen.isFinite() ||
        !itemClose.isFinite() ||
        !itemHigh.isFinite() ||
        !itemLow.isFinite() ||
        !itemVolume.isFinite() ||
        !itemAmount.isFinite() ||
        itemOpen <= 0.0 ||
        itemClose <= 0.0 ||
        itemHigh <= 0.0 ||
        itemLow <= 0.0
    ) return null
    // take(5) turns "09:31:00" into "09:31".
    return TimeShareBar(
        date = date,
        time = time.take(5),
        open = itemOpen,
        close = itemClose,
        high = itemHigh,
        low = itemLow,
        volumeShares = itemVolume.coerceAtLeast(0.0),
        amountYuan = itemAmount.coerceAtLeast(0.0),
    )
}

/**
 * Returns 0 for every config.
 */
internal fun defaultIndex(config: SecondaryChartConfig): Int = 0
