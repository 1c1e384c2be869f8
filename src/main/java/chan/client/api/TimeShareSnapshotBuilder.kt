/*
 * Builds a time-share snapshot from finalized minute bars for the latest trade day before today.
 * Bars are filtered, deduplicated by date and time, and sorted. The target day's bars set the
 * snapshot bars and totals. Up to a clamped number of earlier bars become warm-up bars.
 */
package chan.client.api

import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotRequest
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.timeshare.TimeShareBuilder2
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

object TimeShareSnapshotBuilder {
fun buildSnapshot(
    response: KlineResponse,
    request: TimeShareSnapshotRequest,
    today: LocalDate,
    loadedAt: LocalDateTime
): TimeShareSnapshotResponse {
    // A later bar with the same date and time replaces an earlier one.
    val bars = response.finalizedBars
        .asSequence()
        .filter { it.isValidIntradayBar(today) }
        .filter { it.hasCompleteValues() }
        .associateBy { "${it.date} ${it.time}" }
        .values
        .sortedWith(compareBy({ it.dateSortKey() }, { it.timeSortKey() }))

    // The last date among the sorted bars is the target trade day. With no valid bars it is null,
    // so both lists are empty, prices are zero and the state is NO_DATA.
    val targetDate = bars.lastOrNull()?.date
    val targetBars = bars.filter { it.date == targetDate }
    val turnoverShares = targetBars.map { it.toTimeShareBar() }
    // Clamps the requested warm-up count, so -5 becomes 0 and 5000 becomes 1000.
    val warmupLimit = request.warmupCount.coerceIn(0, 1000)
    // Warm-up bars come only from days before the target, keeping the last warmupLimit of them in
    // time order.
    val warmupBars = bars
        .filter { targetDate != null && it.date < targetDate }
        .takeLast(warmupLimit)
        .map { it.toTimeShareBar() }

    return TimeShareSnapshotResponse(
        code = response.code,
        name = response.name,
        type = request.type.name,
        tradeDate = targetDate,
        // values[7] is the change, so close minus change is the previous close.
        preClose = targetBars.firstOrNull()?.let { it.close - it.values[7] } ?: 0.0,
        open = turnoverShares.firstOrNull()?.open ?: 0.0,
        latest = turnoverShares.lastOrNull()?.close ?: 0.0,
        high = turnoverShares.maxOfOrNull { it.high } ?: 0.0,
        low = turnoverShares.minOfOrNull { it.low } ?: 0.0,
        cumulativeVolumeShares = turnoverShares.sumOf { it.volumeShares },
        cumulativeAmountYuan = turnoverShares.sumOf { it.amountYuan },
        warmupBars = warmupBars,
        warmupRequestedCount = warmupLimit,
        bars = turnoverShares,
        sourceState = if (turnoverShares.isEmpty()) "NO_DATA" else "READY",
        asOf = loadedAt,
        validUntil = response.validUntil
    )
}

/**
 * Keeps the first five characters of the time and floors volume and amount at zero, so a negative
 * value adds nothing to the cumulative totals.
 */
private fun KlineItem.toTimeShareBar(): TimeShareBar = TimeShareBar(
    date = date,
    time = time.take(5),
    open = open,
    close = close,
    high = high,
    low = low,
    volumeShares = volume.coerceAtLeast(0.0),
    amountYuan = amount.coerceAtLeast(0.0)
)

/**
 * A bar needs a date before today, a time that parseMinuteIndex accepts, and at least eight
 * values.
 */
private fun KlineItem.isValidIntradayBar(today: LocalDate): Boolean =
    date < today.toString() && TimeShareBuilder2.parseMinuteIndex(time) != null && values.size >= 8

/**
 * Runs after the intraday check, which guarantees eight values, so indices 1 to 4 exist; each of
 * those must be positive.
 */
private fun KlineItem.hasCompleteValues(): Boolean =
    values.take(8).all { it.isFinite() } && (1..4).all { values[it] > 0.0 }

private fun KlineItem.dateSortKey(): String = date

private fun KlineItem.timeSortKey(): String = time
}
