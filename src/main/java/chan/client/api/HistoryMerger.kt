/*
 * Decides how freshly fetched minute history is combined with a cached copy. mergeTimeShare and
 * mergeKline first check that both responses describe the same series. findRegression then looks
 * for a cached minute key on the matched trade date that the fresh data lacks. If one is found,
 * the cached copy is kept, flagged refreshOnNextVisit, and returned with that regression.
 * Otherwise the fresh data wins with the flag cleared: time-share data is merged through
 * TimeShareSnapshotMerger, while K-line data replaces the cache. fillTimeShare merges without any
 * check.
 */
package chan.client.api

import dzx.chan.client.api.data.KlineItem
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.api.data.TimeShareBar
import dzx.chan.client.api.data.TimeShareSnapshotMerger
import dzx.chan.client.api.data.TimeShareSnapshotResponse
import dzx.chan.client.chart.enum.KlineFreq

/** 合并分时 / K 线历史缓存的工具对象（纯数据操作，不涉及状态管理） */
object HistoryMerger {

    /** 分钟周期频率判断（1min / 5min / 30min） */
    fun isMinuteFreq(freq: KlineFreq): Boolean =
        freq in setOf(KlineFreq.MINUTE1, KlineFreq.MINUTE5, KlineFreq.MINUTE30)

    /** 找出缓存中匹配交易日内、新数据缺失的第一个分钟键；没有则返回 null */
    private fun <T> findRegression(
        cached: List<T>,
        fresh: List<T>,
        dateOf: (T) -> String,
        timeOf: (T) -> String,
        currentDate: String? = null,
        minKey: String? = null,
    ): MinuteHistoryRegression? {
        if (cached.isEmpty()) return null
        // The trade date is the newest fresh or current date also present in the cache. When fresh
        // is empty and currentDate is null, it is the newest cached date. If no date is shared,
        // the result is null.
        val cachedKeys = cached.mapTo(LinkedHashSet(), dateOf)
        // currentDate 也参与交易日匹配
        val tradeDate = (fresh.asSequence().map(dateOf) + listOfNotNull(currentDate).asSequence())
            .filter(cachedKeys::contains)
            .maxOrNull()
            ?: (if (fresh.isEmpty() && currentDate == null) cachedKeys.maxOrNull() else null)
            ?: return null
        // Times are cut to HH:mm, so "09:31:00" and "09:31" count as the same key.
        val freshKeys = fresh.asSequence()
            .filter { dateOf(it) == tradeDate }
            .mapTo(HashSet()) { timeOf(it).take(5) }
        // With minKey set, cached bars earlier than the fresh window are ignored. For example, a
        // cached "D 09:31" is skipped when minKey is "D 10:00".
        val missing = cached.firstOrNull { dateOf(it) == tradeDate &&
            (minKey == null || "${dateOf(it)} ${timeOf(it).take(5)}" >= minKey) &&
            timeOf(it).take(5) !in freshKeys } ?: return null
        // The first missing bar in cached list order is reported.
        return MinuteHistoryRegression(tradeDate, timeOf(missing).take(5))
    }

    fun mergeTimeShare(
        cached: TimeShareSnapshotResponse?,
        fresh: TimeShareSnapshotResponse,
    ): SnapshotCacheDecision<TimeShareSnapshotResponse> {
        // An empty fresh response with no trade date still counts as the same segment.
        // findRegression then uses the newest cached date, finds every bar there missing, and
        // keeps the cache.
        val sameSegment = cached != null &&
            cached.code == fresh.code && cached.type == fresh.type &&
            cached.schemaVersion == fresh.schemaVersion &&
            (cached.tradeDate == fresh.tradeDate || fresh.tradeDate == null && fresh.bars.isEmpty())
        // Passing tradeDate as currentDate lets a trade date with no bars still match the cache.
        val regression = if (sameSegment) findRegression(cached!!.bars, fresh.bars, TimeShareBar::date, TimeShareBar::time, currentDate = fresh.tradeDate) else null
        return if (regression != null) SnapshotCacheDecision(cached!!.copy(refreshOnNextVisit = true), regression)
        else SnapshotCacheDecision(TimeShareSnapshotMerger.mergeSnapshot(cached, fresh.copy(refreshOnNextVisit = false)))
    }

    /**
     * The argument order is the reverse of mergeTimeShare. With no cache, fresh is merged with
     * itself.
     */
    fun fillTimeShare(
        cached: TimeShareSnapshotResponse?,
        fresh: TimeShareSnapshotResponse,
    ): TimeShareSnapshotResponse = TimeShareSnapshotMerger.mergeSnapshot(fresh, cached ?: fresh)

    fun mergeKline(
        cached: KlineResponse?,
        fresh: KlineResponse,
        expectedMinimumBars: Int?,
    ): SnapshotCacheDecision<KlineResponse> {
        // minKey is the earliest "date HH:mm" among the fresh bars. It is set only when
        // expectedMinimumBars is positive and fresh holds at least that many bars; otherwise there
        // is no lower bound.
        val minKey = expectedMinimumBars?.takeIf { it > 0 && fresh.finalizedBars.size >= it }
            ?.let { fresh.finalizedBars.minOfOrNull { b -> "${b.date} ${b.time.take(5)}" } }
        // Only minute frequencies are checked, so other frequencies always take the fresh
        // response.
        val sameSeries = cached != null &&
            cached.code == fresh.code && cached.freq == fresh.freq && cached.adjustmentType == fresh.adjustmentType &&
            isMinuteFreq(KlineFreq.of(fresh.freq))
        val regression = if (sameSeries) findRegression(cached!!.finalizedBars, fresh.finalizedBars, KlineItem::date, KlineItem::time, currentDate = fresh.currentBar?.date, minKey = minKey) else null
        return if (regression != null) SnapshotCacheDecision(cached!!.copy(refreshOnNextVisit = true), regression)
        else SnapshotCacheDecision(fresh.copy(refreshOnNextVisit = false))
    }
}
