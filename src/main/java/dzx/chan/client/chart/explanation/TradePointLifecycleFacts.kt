/*
 * Lifecycle facts for one trade point: source label, status and three timestamps.
 */
package dzx.chan.client.chart.explanation

data class TradePointLifecycleFacts(
    val sourceLabel: String,
    val status: String,
    val firstSeenAt: String?,
    val confirmedAt: String?,
    val updatedAt: String?
)
