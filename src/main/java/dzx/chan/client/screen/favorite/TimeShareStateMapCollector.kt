/*
 * Maps each time-share state into favorite-market facts, building the data status from the state's
 * snapshot, check time and error message.
 */
package dzx.chan.client.screen.favorite

import app.chan.client.chart.model.MarketDataStatus
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.timeshare.TimeShareState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把分时 `TimeShareState` 映射成 [FavoriteMarketFacts]，行情数据状态取自其 `snapshot`。
 */
internal class TimeShareStateMapCollector(
    private val collector: FlowCollector<FavoriteMarketFacts>,
) : FlowCollector<TimeShareState> {
    override suspend fun emit(value: TimeShareState) {
        // 仅在非加载状态下取最后一条行情的时间作为 Snapshot。
        val snapshotTime = if (!value.isLoading) {
            value.markets.lastOrNull()?.time
        } else {
            null
        }
        val snapshot = value.snapshot
        // Frequency is always NONE here, so a QuoteTopicCollector given these facts falls back to
        // the one-minute topic. Any non-null error message sets refreshFailed, and a null snapshot
        // leaves asOf and validUntil null.
        val facts = FavoriteMarketFacts(
            security = value.security,
            freq = KlineFreq.NONE,
            latestTime = snapshotTime,
            isLoading = value.isLoading,
            snapshot = MarketDataStatus(
                asOf = snapshot?.asOf,
                validUntil = snapshot?.validUntil,
                checkedAt = value.snapshotCheckedAt,
                refreshFailed = value.errorMessage != null,
            ),
        )
        collector.emit(facts)
    }
}
