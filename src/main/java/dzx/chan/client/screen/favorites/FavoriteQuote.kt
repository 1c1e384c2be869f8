/*
 * Pure helpers that fold favorites data into FavoriteListCmpState: removing a security, applying
 * realtime quotes to the list, and building and updating per-topic intraday curves. The latest
 * quotes, curves and price-change versions are maps keyed by each security's subscribeQuoteTopic,
 * so adding or dropping a security must touch all of them together. Realtime data goes through
 * applyQuotesToState. It filters quotes with isQuoteComplete and isNewerQuote, then calls
 * applyQuote and updateTimeShareState for each topic. Snapshot curves come from
 * buildTimeShareState and are combined with cached ones through mergeTimeShareState and
 * canReuseTimeShare.
 */
package dzx.chan.client.screen.favorites

import chan.client.api.HistoryFilter
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.timeshare.TimeShareBuilder2
import dzx.chan.client.chart.timeshare.TimeSharePoint
import dzx.chan.client.chart.timeshare.correctPreClose
import dzx.chan.client.ext.datetime.currentDateTime
import dzx.chan.client.ext.datetime.fromEpochSeconds as toLocalDateTime
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import kotlinx.datetime.LocalDateTime
import java.util.concurrent.CancellationException

internal fun removeFavorite(
    state: FavoriteListCmpState,
    security: Security,
    revision: Long,
): FavoriteListCmpState {
    // A newer favorites revision has already been applied, so this removal is stale; only the
    // loading flag is cleared and the list stays as it is.
    if (state.favoriteRevision > revision) return state.copy(isLoading = false)
    // The quote topic keys every per-security map, so the same key drops the quote, curve and
    // version entries along with the list item.
    val topic = security.subscribeQuoteTopic
    return state.copy(
        isLoading = false,
        favoriteItemList = state.favoriteItemList.filterNot { it.security.isSame(security) },
        realtimePriceChangeVersions = state.realtimePriceChangeVersions - topic,
        latestRealtimeQuotes = state.latestRealtimeQuotes - topic,
        timeShareCurves = state.timeShareCurves - topic,
    )
}

internal fun isNewerQuote(
    current: QuoteData?,
    incoming: QuoteData,
): Boolean {
    // True only when a current quote exists and the incoming one has an earlier time. A null
    // current never blocks an update, and equal times give false.
    return current != null && incoming.time < current.time
}

internal fun buildTimeShareState(
    response: TimeShareSnapshotResponse,
    security: Security,
    currentQuote: QuoteData?,
): FavoriteTimeShareCurve? {
    // Without a trade date the snapshot cannot be matched to a day, so no curve is built.
    val tradeDate = response.tradeDate ?: return null
    // Only a snapshot for today goes through correctPreClose; other days use the response
    // unchanged.
    val sourceBars = if (tradeDate == HistoryFilter.today().toString()) {
        response.correctPreClose(security)
    } else {
        response
    }
    // Pre-close priority is the current quote's value, but only if that quote's time falls on the
    // trade date and the value is positive and finite. Next comes the snapshot's own preClose,
    // then 0.0. A valid quote stamped the previous day is therefore skipped.
    val preClose = currentQuote
        ?.takeIf { LocalDateTime.toLocalDateTime(it.time).date.toString() == tradeDate }
        ?.preClose
        ?.takeIf { it.isFinite() && it > 0.0 }
        ?: sourceBars.preClose.takeIf { it.isFinite() && it > 0.0 }
        ?: 0.0
    // The source counts as sparse when any bar of the trade date has a time that parseMinuteIndex
    // can read; a curve from such a source is not provisional.
    val sparseSource = sourceBars.bars.any {
        it.date == tradeDate && TimeShareBuilder2.parseMinuteIndex(it.time) != null
    }
    val closes = TimeShareBuilder2.buildPoints(sourceBars, security.type, currentQuote)
        .map(TimeSharePoint::close)
    // One non-positive or non-finite close discards every point. The curve keeps its date and
    // pre-close but gets an empty slot list and is not provisional, so mergeTimeShareState lets it
    // replace a cached curve of the same day.
    if (closes.any { !(it.isFinite() && it > 0.0) }) {
        return FavoriteTimeShareCurve(
            tradeDate = tradeDate,
            preClose = preClose,
            closesBySlot = emptyList(),
            isProvisional = false,
        )
    }
    // Provisional only when points exist and no bar took the sparse path; an empty point list is
    // never provisional.
    return FavoriteTimeShareCurve(
        tradeDate = tradeDate,
        preClose = preClose,
        closesBySlot = closes,
        isProvisional = closes.isNotEmpty() && !sparseSource,
    )
}

internal fun updateTimeShareState(
    current: FavoriteTimeShareCurve?,
    quoteData: QuoteData,
): FavoriteTimeShareCurve? {
    // This is the same gate as applyQuote: fewer than seven volume entries, or a preClose or close
    // that is not positive and finite, leaves the curve untouched.
    if (quoteData.volumes.size < 7 ||
        !(quoteData.preClose.isFinite() && quoteData.preClose > 0.0) ||
        !(quoteData.close.isFinite() && quoteData.close > 0.0)
    ) {
        return current
    }
    val quoteTime = LocalDateTime.toLocalDateTime(quoteData.time)
    // The slot comes from the HH:mm part of the quote time; when nextBarTime gives no slot, the
    // curve is returned as is.
    val slotIndex =
        TimeShareBuilder2.nextBarTime(quoteTime.time.toString().take(5))?.toInt() ?: return current
    val tradeDate = quoteTime.date.toString()
    // A curve of another trading day is dropped, and a new one is seeded with slotIndex + 1 copies
    // of open, or of preClose when open is invalid. For example, slot 3 with open 10.2 seeds
    // [10.2, 10.2, 10.2, 10.2] before slot 3 is overwritten.
    val sameDayCurve = current?.takeIf { it.tradeDate == tradeDate }
    val mutableCloses = (sameDayCurve?.closesBySlot
        ?: List(slotIndex + 1) {
            quoteData.open.takeIf { it.isFinite() && it > 0.0 } ?: quoteData.preClose
        }).toMutableList()
    when {
        // An empty same-day curve, such as one from the invalid-close branch of
        // buildTimeShareState, just gets the close appended, whatever the slot.
        mutableCloses.isEmpty() -> mutableCloses += quoteData.close
        slotIndex < mutableCloses.size -> mutableCloses[slotIndex] = quoteData.close
        else -> {
            // A gap up to slotIndex is filled forward with the last known close, then the target
            // slot takes the new close. For example, [a, b] with slot 4 becomes [a, b, b, b,
            // close].
            val last = mutableCloses.last()
            while (mutableCloses.size <= slotIndex) {
                mutableCloses += last
            }
            mutableCloses[slotIndex] = quoteData.close
        }
    }
    // A freshly seeded curve is provisional; a same-day curve keeps its flag.
    return FavoriteTimeShareCurve(
        tradeDate = tradeDate,
        preClose = quoteData.preClose,
        closesBySlot = mutableCloses,
        isProvisional = sameDayCurve?.isProvisional ?: true,
    )
}

// Keeps a non-provisional cached curve of the same trading day instead of a provisional fresh one.
internal fun mergeTimeShareState(
    cached: FavoriteTimeShareCurve?,
    fresh: FavoriteTimeShareCurve,
): FavoriteTimeShareCurve {
    // When cached is null the date comparison fails, so fresh is returned.
    val preserveDenseCurrentDay =
        cached?.tradeDate == fresh.tradeDate && !cached.isProvisional && fresh.isProvisional
    return if (preserveDenseCurrentDay) cached else fresh
}

/**
 * Reuse needs all of these: no forced refresh, a cached snapshot that needsRefreshOnVisit does not
 * flag, and an existing curve. If any is missing, the curve is reloaded.
 */
internal fun canReuseTimeShare(
    cachedSnapshot: TimeShareSnapshotResponse?,
    current: FavoriteTimeShareCurve?,
    forceRefresh: Boolean,
): Boolean = !forceRefresh && cachedSnapshot != null &&
    (!cachedSnapshot.needsRefreshOnVisit() && current != null)

/**
 * A quote that fails the validity gate returns the item unchanged; otherwise only the price fields
 * of its security are replaced.
 */
internal fun FavoriteItem.applyQuote(quoteData: QuoteData): FavoriteItem {
    if (
        quoteData.volumes.size < 7 ||
        !(quoteData.preClose.isFinite() && quoteData.preClose > 0.0) ||
        !(quoteData.close.isFinite() && quoteData.close > 0.0)
    ) {
        return this
    }
    return copy(
        security = security.copy(
            latestPrice = quoteData.close,
            change = quoteData.change,
            pctChg = quoteData.changeAmount,
        ),
    )
}

internal fun List<FavoriteItem>.applyQuotes(quotes: Map<String, QuoteData>): List<FavoriteItem> {
    // Items with no quote under their topic pass through unchanged and stay in place.
    return map { it.applyQuote(quotes[it.security.subscribeQuoteTopic] ?: return@map it) }
}

internal fun QuoteData.isQuoteComplete(): Boolean {
    // Requires at least seven volumes with the first seven finite, a positive preClose and close,
    // a finite changeAmount, and a time that converts to LocalDateTime without throwing.
    if (volumes.size < 7 || volumes.take(7).any { !it.isFinite() }) return false
    if (preClose <= 0.0 || close <= 0.0 || !changeAmount.isFinite()) return false
    return try {
        LocalDateTime.toLocalDateTime(time)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
}

internal fun FavoriteListCmpState.applyQuotesToState(
    quotes: Map<String, QuoteData>,
    updAt: LocalDateTime = LocalDateTime.currentDateTime(),
): FavoriteListCmpState {
    // When there are no quotes or no items, the same instance is returned.
    if (quotes.isEmpty() || favoriteItemList.isEmpty()) return this
    // Maps each topic to its list position; if two items share a topic, toMap keeps the later
    // index.
    val topicIndexes = favoriteItemList
        .mapIndexed { index, item -> item.security.subscribeQuoteTopic to index }
        .toMap()
    // These copies are edited in the loop and committed together only if at least one quote was
    // applied.
    val nextList = favoriteItemList.toMutableList()
    val nextQuotes = latestRealtimeQuotes.toMutableMap()
    val nextTimeShares = timeShareCurves.toMutableMap()
    val nextPriceVersions = realtimePriceChangeVersions.toMutableMap()
    var changed = false
    quotes.forEach { (topic, quote) ->
        val index = topicIndexes[topic] ?: return@forEach
        if (!quote.isQuoteComplete()) return@forEach
        val current = nextQuotes[topic]
        // Quotes older than the stored one and exact duplicates are skipped, so replaying a batch
        // changes nothing.
        if (isNewerQuote(current, quote) || current == quote) return@forEach
        val item = nextList[index]
        // Compared against the item as it was before applyQuote: the version bumps when close or
        // changeAmount differs from the stored latestPrice or pctChg.
        val priceChanged = item.security.latestPrice.isPriceChanged(
            item.security.pctChg,
            quote.close,
            quote.changeAmount,
        )
        nextList[index] = item.applyQuote(quote)
        nextQuotes[topic] = quote
        // A null result leaves the existing curve entry as it is.
        updateTimeShareState(nextTimeShares[topic], quote)
            ?.let { nextTimeShares[topic] = it }
        if (priceChanged) {
            // The counter starts at 1 on a topic's first price change.
            nextPriceVersions[topic] = (nextPriceVersions[topic] ?: 0L) + 1L
        }
        changed = true
    }
    // If no quote was applied, the original state instance is returned.
    if (!changed) return this
    // Marks this as a price-only update; the list's membership did not change.
    return copy(
        isListFullChanged = false,
        updAt = updAt,
        favoriteItemList = nextList,
        realtimePriceChangeVersions = nextPriceVersions,
        latestRealtimeQuotes = nextQuotes,
        timeShareCurves = nextTimeShares,
    )
}

internal fun buildLimitWarning(
    currentSize: Int,
    limit: Int,
    force: Boolean,
): String? {
    // No warning when forced or below the limit. At exactly the limit the message is returned,
    // with the limit value embedded.
    if (force || currentSize < limit) return null
    return "自选股数量超出${limit}条，请从自选股列表中移出不常用股票后再添加!"
}

/**
 * Uses exact Double comparison, so any difference in price or change counts.
 */
internal fun Double.isPriceChanged(
    currentChange: Double,
    incomingPrice: Double,
    incomingChange: Double,
): Boolean = this != incomingPrice || currentChange != incomingChange
