/*
 * Holds a serializable snapshot of one code's time-share prices, cumulative totals, warmup bars
 * and live bars, with asOf and validUntil timestamps. Its checks decide whether a cached copy can
 * be reused from its validity window, refresh flag, warmup depth and schema number.
 */
package dzx.chan.client.api.data

import dzx.chan.client.ext.datetime.currentDateTime
import app.chan.client.util.LocalDateTimeSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class TimeShareSnapshotResponse(
    val schemaVersion: Int = 3,
    val code: String,
    val name: String,
    val type: String,
    val tradeDate: String? = null,
    val preClose: Double = 0.0,
    val open: Double = 0.0,
    val latest: Double = 0.0,
    val high: Double = 0.0,
    val low: Double = 0.0,
    val cumulativeVolumeShares: Double = 0.0,
    val cumulativeAmountYuan: Double = 0.0,
    val warmupBars: List<TimeShareBar> = emptyList(),
    val warmupRequestedCount: Int = 0,
    val bars: List<TimeShareBar> = emptyList(),
    val currentBar: TimeShareBar? = null,
    val liveCursor: KlineLiveCursor? = null,
    val sourceState: String = "",
    @Serializable(with = LocalDateTimeSerializer::class)
    val asOf: LocalDateTime,
    @Serializable(with = LocalDateTimeSerializer::class)
    val validUntil: LocalDateTime,
    val refreshOnNextVisit: Boolean = false
) {
    /**
     * True when refreshOnNextVisit is set, even if the snapshot has not expired.
     */
    fun needsRefreshOnVisit(now: LocalDateTime = LocalDateTime.currentDateTime()): Boolean {
        return refreshOnNextVisit || isExpired(now)
    }

    fun isExpired(now: LocalDateTime = LocalDateTime.currentDateTime()): Boolean {
        // A validUntil equal to now already counts as expired.
        return validUntil <= now
    }

    fun supportsWarmup(warmupSize: Int): Boolean {
        // The requested size is clamped to 0..1000, so a request of 1500 passes with 1000 warmup
        // bars requested, and a negative size always passes.
        return warmupRequestedCount >= warmupSize.coerceIn(0, 1000)
    }

    /**
     * Only schema 3, the default schemaVersion, is accepted.
     */
    fun isCacheCompatible(): Boolean = schemaVersion == 3
}
