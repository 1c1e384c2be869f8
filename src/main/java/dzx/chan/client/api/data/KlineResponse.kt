package dzx.chan.client.api.data

import dzx.chan.client.ext.datetime.currentDateTime
import app.chan.client.util.LocalDateTimeSerializer
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * K 线数据响应结构
 */
@Serializable
data class KlineResponse(
    val code: String,
    val name: String,
    val freq: String,
    val adjustmentType: String,
    val latest: SecurityLatestPriceResponse? = null,
    /** 已完结 K 线 */
    var finalizedBars: List<KlineItem>,
    /** 当前未完结 K 线 */
    val currentBar: KlineItem? = null,

    /** 数据代际标识 */
    val generation: String,

    val lastFinalKey: String? = null,
    @Serializable(with = LocalDateTimeSerializer::class)
    val validUntil: LocalDateTime,
    val liveCursor: KlineLiveCursor? = null,

    @Serializable(with = LocalDateTimeSerializer::class)
    val asOf: LocalDateTime? = null,

    /**
     * 本地缓存代际；仅本地使用，不参与序列化。
     */
    @Transient
    val localCacheGeneration: Long? = null,

    /**
     * 为 true 时表示需在下次进入页面时拉取最新数据。
     */
    val refreshOnNextVisit: Boolean = false,
) {

    /**
     * 是否需要进入页面时重新拉取 K 线（已标记下次访问刷新或快照已过期）。
     */
    fun needsRefreshOnVisit(time: LocalDateTime = LocalDateTime.currentDateTime()): Boolean =
        refreshOnNextVisit || isSnapshotExpired(time)

    /**
     * 快照 [validUntil] 是否已过（与 [time] 比较）。
     */
    fun isSnapshotExpired(time: LocalDateTime = LocalDateTime.currentDateTime()): Boolean =
        validUntil <= time

    companion object {
        /** 无数据的空响应（本地缓存缺失时的合并基准）。 */
        fun empty(): KlineResponse =
            KlineResponse("", "", "", "", finalizedBars = emptyList(), generation = "", validUntil = LocalDateTime(1970, 1, 1, 0, 0))
    }
}

fun KlineResponse?.orEmpty(): KlineResponse = this ?: KlineResponse.empty()
