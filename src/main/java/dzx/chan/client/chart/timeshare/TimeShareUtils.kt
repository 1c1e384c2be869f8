package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security

fun Security.isSubscribeTopic(topic: String): Boolean =
    topic == subscribeQuoteTopic || topic == getSubscribeFreqTopic(KlineFreq.MINUTE1)

/**
 * Applies the bars of [incoming] that differ from [previous] onto [current], keyed by minute (HH:mm).
 * Snapshots of another security or trade date are not merged.
 */
fun mergeSnapshots(
    current: TimeShareSnapshotResponse,
    incoming: TimeShareSnapshotResponse,
    previous: TimeShareSnapshotResponse?
): TimeShareSnapshotResponse {
    if (current.code != incoming.code || current.type != incoming.type ||
        current.tradeDate == null ||
        current.tradeDate != incoming.tradeDate
    ) {
        return current
    }

    // A previous snapshot from another trade date is ignored, so every incoming bar overwrites.
    val currentPrevious = previous?.takeIf { it.tradeDate == incoming.tradeDate }
    val previousByTime = (currentPrevious?.bars ?: emptyList())
        .associateBy { it.time.take(5) }
    val fullProjection = current.bars.associateBy { it.time.take(5) }
    val mergedProjection = fullProjection.toMutableMap()
    incoming.bars.forEach { bar ->
        val key = bar.time.take(5)
        // Only bars that changed since the previous snapshot overwrite the current ones
        if (previousByTime[key] != bar) {
            mergedProjection[key] = bar
        }
    }

    val sortedBars = mergedProjection.values.sortedWith(TimeComparator())
    val latestMergedTime = sortedBars.lastOrNull()?.time?.take(5)
    val incomingPendingBar = incoming.currentBar
        ?.takeIf {
            // An incoming pending bar is dropped if it equals the previous snapshot's pending bar,
            // or if its minute is not later than the last completed bar.
            it != currentPrevious?.currentBar &&
                (latestMergedTime == null || it.time.take(5) > latestMergedTime)
        }
    val currentPendingBar = current.currentBar
        ?.takeIf { latestMergedTime == null || it.time.take(5) > latestMergedTime }
    // When both pending bars survive, the later one is kept, and a tie goes to the incoming bar.
    val currentBar = if (
        incomingPendingBar != null &&
        (currentPendingBar == null || incomingPendingBar.time >= currentPendingBar.time)
    ) {
        incomingPendingBar
    } else {
        currentPendingBar
    }
    return current.copy(
        bars = sortedBars,
        currentBar = currentBar
    )
}

/**
 * Replaces the previous close with the one implied by the security's quote,
 * when the quote is consistent and the stored value is off by more than the tolerance.
 */
fun TimeShareSnapshotResponse.correctPreClose(security: Security): TimeShareSnapshotResponse {
    val currentPrice = security.latestPrice
    val quoteChange = security.change
    val quotePctChg = security.pctChg
    val expectedPrevClose = currentPrice - quoteChange
    if (!currentPrice.isFinite() || currentPrice <= 0 ||
        !quoteChange.isFinite() || !quotePctChg.isFinite() ||
        !expectedPrevClose.isFinite() || expectedPrevClose <= 0
    ) {
        return this
    }

    val impliedPctChg = quoteChange * 100 / expectedPrevClose
    // The quote must agree with itself. For example, price 10.5 and change 0.5 give a previous
    // close of 10 and 5%, so a quoted 5.03% passes and 5.06% does not.
    if (kotlin.math.abs(impliedPctChg - quotePctChg) > 0.05) return this

    // For a previous close of 10, 0.001 is raised to 0.01; for 500, it is 0.05.
    val tolerance = maxOf(expectedPrevClose * 0.0001, 0.01)
    if (preClose > 0 && kotlin.math.abs(preClose - expectedPrevClose) <= tolerance) return this
    return copy(preClose = expectedPrevClose)
}
