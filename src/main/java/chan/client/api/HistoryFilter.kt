/*
 * Trims history responses for non-members so nothing dated on or after the current UTC+8 day is
 * shown, while members get responses back unchanged. trimKline drops finalized bars from that day
 * on and always clears the live bar. trimTimeShare rejects a whole snapshot that reaches that day.
 * Dates are compared as strings against LocalDate's ISO text, so bar dates must use the same
 * zero-padded yyyy-MM-dd form. historySuffix and cacheKey read global account and membership
 * state, so stored data is kept separate for each state.
 */
package chan.client.api

import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.KlineResponse
import kotlin.time.Clock
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime

/** 按东八区的"今日"过滤掉分时/K线中今天及未来的历史数据 */
object HistoryFilter {

    /**
     * A fixed offset with no daylight-saving rules, so the local day always changes at 16:00 UTC.
     */
    private val chinaZone = kotlinx.datetime.FixedOffsetTimeZone(kotlinx.datetime.UtcOffset(hours = 8))

    /** Instant → 东八区日期 */
    @OptIn(kotlin.time.ExperimentalTime::class)
    fun toLocalDate(instant: kotlin.time.Instant): kotlinx.datetime.LocalDate =
        instant.toLocalDateTime(chinaZone).date

    /** 东八区的当前日期 */
    @OptIn(kotlin.time.ExperimentalTime::class)
    fun today(): kotlinx.datetime.LocalDate = toLocalDate(Clock.System.now())

    /**
     * 会员状态过滤文件名后缀。
     * 付费用户用完整数据（无后缀），免费用户用截断数据（.history 后缀）。
     */
    fun historySuffix(): String =
        if (GlobalViewModel.instance.hasActiveMembership) "" else ".history"

    /**
     * 缓存隔离 key 的 account|membership 部分，确保不同账户/会员状态下不会读到对方的缓存。
     */
    fun cacheKey(): String =
        "${GlobalViewModel.instance.account}|${GlobalViewModel.instance.hasActiveMembership}"

    /** 过滤掉 K 线中今天及未来的日收盘 bar */
    fun trimKline(
        resp: KlineResponse,
        isMember: Boolean = GlobalViewModel.instance.hasActiveMembership,
        today: kotlinx.datetime.LocalDate = today(),
    ): KlineResponse {
        if (isMember) return resp
        val cutoffIso = today.toString()
        val filteredFinal = resp.finalizedBars.filter { it.date < cutoffIso }
        // Because currentBar is always cleared below, a response that had a live bar counts as
        // modified even when no finalized bar was removed.
        val modified = filteredFinal.size != resp.finalizedBars.size || resp.currentBar != null
        // The fallback is today's midnight when asOf or its date is null; otherwise it is midnight
        // of the day after asOf.
        val nextDay = resp.asOf?.date?.let {
            kotlinx.datetime.LocalDateTime(it.plus(kotlinx.datetime.DatePeriod(days = 1)), kotlinx.datetime.LocalTime(0, 0, 0, 0))
        } ?: kotlinx.datetime.LocalDateTime(today, kotlinx.datetime.LocalTime(0, 0, 0, 0))
        // A modified copy stops carrying the full series' generation and last final key, and
        // validUntil becomes the start of the cutoff day. With the default today, that moment has
        // already passed. An unmodified copy keeps its expiry, capped at nextDay.
        return resp.copy(
            finalizedBars = filteredFinal,
            // 免费用户不展示当日动态
            currentBar = null,
            generation = if (modified) "" else resp.generation,
            lastFinalKey = if (modified) null else resp.lastFinalKey,
            validUntil = if (modified) kotlinx.datetime.LocalDateTime(today, kotlinx.datetime.LocalTime(0, 0, 0, 0)) else minOf(resp.validUntil, nextDay),
        )
    }

    /**
     * 过滤掉分时中今天及未来的数据。
     * 返回 null 表示交易日、分时 bar 或当前 bar 已到今日，调用方应视为空数据。
     */
    fun trimTimeShare(
        resp: dzx.chan.client.api.data.TimeShareSnapshotResponse,
        isMember: Boolean = GlobalViewModel.instance.hasActiveMembership,
        today: kotlinx.datetime.LocalDate = today(),
    ): dzx.chan.client.api.data.TimeShareSnapshotResponse? {
        if (isMember) return resp
        val cutoffIso = today.toString()
        // A null date never rejects; otherwise a date equal to or later than the cutoff does.
        fun reject(date: String?): Boolean = date != null && date >= cutoffIso

        // 交易日、分时 bar 或当前 bar 出现今日时，整批放弃
        if (reject(resp.tradeDate) ||
            resp.bars.any { reject(it.date) } ||
            reject(resp.currentBar?.date)
        ) return null
        // The bars have all passed the check above, so only the warmup bars still need filtering.
        return resp.copy(
            warmupBars = resp.warmupBars.filter { it.date < cutoffIso },
            currentBar = null,
        )
    }
}
