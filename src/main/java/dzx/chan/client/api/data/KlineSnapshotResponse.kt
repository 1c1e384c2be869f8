/*
 * Holds one kline snapshot decoded with kotlinx.serialization: closed bars, an optional open bar,
 * latest price, a live cursor and the asOf to validUntil window.
 */
package dzx.chan.client.api.data

import app.chan.client.util.LocalDateTimeSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from input, while the other fields must be present or
 * decoding fails; the bars use their own serializers.
 */
@Serializable
data class KlineSnapshotResponse(
    val code: String,
    val name: String,
    val freq: String,
    val adjustmentType: String,
    val generation: String,
    val mode: String,
    @Serializable(with = SnapshotFinalizedBarsSerializer::class)
    val finalizedBars: List<KlineItem> = emptyList(),
    @Serializable(with = SnapshotCurrentBarSerializer::class)
    val currentBar: KlineItem? = null,
    val latest: SecurityLatestPriceResponse? = null,
    val lastFinalKey: String? = null,
    val liveCursor: KlineLiveCursor? = null,
    val sourceState: String = "",
    @Serializable(with = LocalDateTimeSerializer::class)
    val asOf: LocalDateTime,
    @Serializable(with = LocalDateTimeSerializer::class)
    val validUntil: LocalDateTime
)
