/*
 * Ledger entry that pairs a snapshot with its observation timestamps, status text and capped event
 * history.
 */
package dzx.chan.client.chart.explanation

data class TradePointObservation(
    val snapshot: TradePointSnapshot,
    val firstSeenAt: String? = null,
    val confirmedObservedAt: String? = null,
    val status: String = "当前计算结果",
    val events: List<TradePointObservationEvent> = emptyList()
)
