/*
 * Keeps a cache of trading days keyed by year and country and judges alerts against it for each
 * symbol's own market. shouldAlertAsync fills the cache for "day" alerts under a mutex, fetching
 * the current year and, if needed, the previous one from SecurityRepository, then delegates to
 * shouldAlert. shouldAlert only reads cached entries and calls matchesAlertRule with the market's
 * today and time zone; it never fetches, so a "day" alert checked before any async fill sees an
 * empty set and returns false.
 */
package chan.client.alert

import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.TradingCalendarRequest
import dzx.chan.client.enum.SecurityExchange
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * 交易日校验器（单例）——使用 SecurityRepository 获取交易日历。
 *
 * - "day" 预警用位置规则，[shouldAlertAsync] 会先补拉当年（及上年）交易日。
 * - 其他预警（1min/5min/30min/week/month）按 [matchesAlertRule] 的规则判定。
 * - 交易日历按 symbol 交易所对应的国家分别拉取与缓存。
 */
object TradingDayChecker {

    /**
     * Serializes cache fills so concurrent "day" checks do not fetch the same year twice.
     */
    private val mutex = Mutex()

    /** (年份, 国家) → 该年该市场的交易日集合 */
    private var datesCache: Map<Pair<Int, String>, Set<LocalDate>> = emptyMap()

    /** 从 symbol 最后一个 '.' 之后的交易所代码解析国家，如 "CN"/"US" */
    private fun countryOf(symbol: String): String {
        // Example: "600000.SH" yields "SH"; a symbol with no '.' passes the whole string.
        val exchange = symbol.substringAfterLast('.')
        val country = SecurityExchange.of(exchange).country
        return country.ifBlank { "CN" } // 国家为空时按 CN 处理
    }

    /** 输入 symbol 的时区：US → America/New_York，其他 → UTC+8 */
    private fun timeZoneOf(symbol: String): TimeZone =
        if (countryOf(symbol) == "US") TimeZone.of("America/New_York") else utc8Zone

    /** 输入 symbol 所在市场的“当前日期”（按该市场时区取今天） */
    private fun todayIn(symbol: String): LocalDate =
        Clock.System.now().toLocalDateTime(timeZoneOf(symbol)).date

    /**
     * 判断 symbol 的预警是否应该触发通知（只使用已缓存的当年及上年交易日）。
     */
    fun shouldAlert(
        alertKind: String,
        alertArg1: String?,
        alertArg2: String?,
        symbol: String,
    ): Boolean {
        val today = todayIn(symbol)
        val country = countryOf(symbol)
        // Merging both years lets the five-trade-day window reach back across New Year, e.g. a
        // trigger on January 2 needs late-December dates.
        val dates = buildSet {
            datesCache[today.year to country]?.let { addAll(it) }
            datesCache[today.year - 1 to country]?.let { addAll(it) }
        }
        return matchesAlertRule(alertKind, alertArg1, alertArg2, today, dates, timeZoneOf(symbol))
    }

    /**
     * 异步版：对 "day" 预警先在锁内补拉当年（及上年）交易日（与 [shouldAlert] 的判定区间一致），再委派同步 shouldAlert。
     *
     * 交易日按 (年份, 国家) 缓存，已缓存的不再拉取。
     */
    suspend fun shouldAlertAsync(
        alertKind: String,
        alertArg1: String?,
        alertArg2: String?,
        symbol: String,
    ): Boolean {
        when (alertKind.lowercase()) {
            "day" -> {
                mutex.withLock {
                    val today = todayIn(symbol)
                    val country = countryOf(symbol)
                    // 依次覆盖当年与上年，与 shouldAlert() 查询区间一致。
                    for (year in listOf(today.year, today.year - 1)) {
                        val key = year to country
                        if (!datesCache.containsKey(key)) {
                            // A failed fetch gives null and leaves the key uncached, so a later
                            // call tries again.
                            val resp = SecurityRepository().fetchTradingCalendar(TradingCalendarRequest(year)).getOrNull()
                            resp?.calendars?.get(country)?.dates?.let { rawDates ->
                                // 日期形如 20260723，补齐 8 位后转 LocalDate，无法解析的跳过
                                datesCache = datesCache + (key to rawDates.mapNotNull { value ->
                                    val s = value.toString().padStart(8, '0')
                                    // Example: 20260723 becomes "2026-07-23" and parses; shorter
                                    // values are left-padded with zeros before slicing.
                                    runCatching { LocalDate.parse("${s.take(4)}-${s.substring(4, 6)}-${s.takeLast(2)}") }.getOrNull()
                                }.toSet())
                            }
                        }
                        // 已有不少于 5 个不晚于今天的交易日则不再往前拉。
                        if ((datesCache[key]?.count { it <= today } ?: 0) >= 5) break
                    }
                }
            }
        }
        // Other kinds skip fetching and go straight to the cached check, whose rules for them do
        // not read trade days.
        return shouldAlert(alertKind, alertArg1, alertArg2, symbol)
    }

}
