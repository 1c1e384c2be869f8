/*
 * Combines the last bar's time, the trading calendar, session times and the connection state into
 * one FavoriteMarketStatus. buildStatus tests its cases in a fixed order and returns the first one
 * that matches: loading, failed refresh, missing data, a stale bar, an overdue minute bar,
 * history-only mode, and then the connection state. Elapsed time is measured in the China zone.
 */
package dzx.chan.client.screen.favorite

import dzx.chan.client.api.data.TradingTimePeriod
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.ChinaTimes
import app.chan.client.chart.model.MarketDataStatus
import dzx.chan.client.mqtt.MqttResult
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant

object ChartStatusResolver {
/**
 * 根据末条行情时间、交易日历、交易时段和连接状态生成图表的行情状态提示。
 */
fun buildStatus(
    symbol: String?,
    freq: KlineFreq,
    realtime: Boolean,
    loading: Boolean,
    syncResult: MqttResult,
    marketData: MarketDataStatus,
    time: LocalDateTime,
    selectedIds: Set<Int>?,
    periods: List<TradingTimePeriod>,
    lastTime: LocalDateTime?
): FavoriteMarketStatus {
    // Loading outranks everything, and a failed refresh outranks missing data, so a failed
    // snapshot is reported even when symbol is null.
    if (loading) return createStatus("行情加载中","正在加载当前图表，请稍候。",StatusLevel.PENDING)
    if (marketData.refreshFailed) return createStatus("行情检查失败","未能取得新的快照，当前图表可能仍为本地缓存。",StatusLevel.WARNING)
    if (symbol == null) return createStatus("暂无行情数据","当前证券暂无可显示的数据，可点击检查更新。",StatusLevel.PENDING)
    // Only the first ten characters of symbol are read as an ISO date, and a failed parse gives
    // the same no-data status.
    val lastDate = runCatching { LocalDate.parse(symbol.take(10)) }.getOrNull()
        ?: return createStatus("暂无行情数据","当前证券暂无可显示的数据，可点击检查更新。",StatusLevel.PENDING)
    // Dates become yyyymmdd integers, the form selectedIds is compared in; month 3, day 7 of year
    // Y gives Y*10000+307.
    val nowKey = time.date.run { year * 10_000 + monthNumber * 100 + dayOfMonth }
    val firstStart = periods.mapNotNull { runCatching { LocalTime.parse(it.start) }.getOrNull() }.minOrNull()
    // 开盘两分钟后才把当日计入最近可查看交易日
    val includeToday = realtime && firstStart != null && time.time.toSecondOfDay() >= firstStart.toSecondOfDay() + 120
    // 交易时段无法解析时不推算最近交易日
    val latest = selectedIds?.takeIf { firstStart != null }
        ?.filter { it < nowKey || (it == nowKey && includeToday) }?.maxOrNull()?.let {
            runCatching { LocalDate(it / 10_000, it / 100 % 100, it % 100) }.getOrNull()
        }
    val stale = latest != null && when (freq) {
        // DayOfWeek ordinal is 0 for Monday, so this steps back to that week's Monday: a Thursday
        // latest (ordinal 3) goes back three days.
        KlineFreq.WEEK -> lastDate < latest.minus(DatePeriod(days = latest.dayOfWeek.ordinal))
        KlineFreq.MONTH -> lastDate.year < latest.year || (lastDate.year == latest.year && lastDate.monthNumber < latest.monthNumber)
        else -> lastDate < latest
    }
    if (stale) {
        return createStatus("行情待更新","最近可查看交易日为 ${latest}，图表仍停留在 $lastDate；停牌或无成交也可能无新柱，请检查更新。",
            StatusLevel.WARNING, "末条行情早于最近可查看交易日")
    }
    if (realtime && nowKey in (selectedIds ?: emptySet()) && freq in listOf(KlineFreq.MINUTE1,KlineFreq.MINUTE5,KlineFreq.MINUTE30)) {
        // A date-only string fails this parse, so lastBarTime is null and the bar is never flagged
        // overdue.
        val lastBarTime = runCatching { LocalDateTime.parse(symbol.replace(' ','T')) }.getOrNull()
        // One bar plus two minutes: with freq.minutes of 5 this is 5*60+120 = 420 seconds.
        val seconds = freq.minutes * 60 + 120
        val current = time.time.toSecondOfDay()
        val inPeriod = periods.any {
            val start = runCatching { LocalTime.parse(it.start).toSecondOfDay() }.getOrNull()
            val end = runCatching { LocalTime.parse(it.end).toSecondOfDay() }.getOrNull()
            // Counts only once a session has been open for the full threshold and has not yet
            // ended.
            start != null && end != null && start + seconds <= current && current <= end
        }
        val overdue = lastBarTime != null && inPeriod && (time.toEpochSeconds()-lastBarTime.toEpochSeconds()) > seconds
        if (overdue) return createStatus("行情待核对","当前分钟图长时间没有新柱；停牌、无成交或数据延迟均可能造成此状态，请检查更新。",
            StatusLevel.WARNING,"末条分钟行情超过当前周期的检查间隔")
    }
    // substring(5) drops the year, giving month/day.
    if (!realtime) return createStatus(
        "历史行情 · ${lastDate.toString().substring(5).replace('-','/')}",
        "当前账号可查看历史行情，当日实时行情需有效 VIP / SVIP 权限。",
        StatusLevel.HISTORY,if (latest == null) "交易日历暂不可用，最新日期待核对" else "最新日期符合历史行情权限范围"
    )
    return when (syncResult) {
        MqttResult.Idle, is MqttResult.Failure -> createStatus("行情连接中断","当前显示最后收到的数据，正在等待恢复连接。",StatusLevel.ERROR)
        MqttResult.Success -> createStatus("行情连接中","正在连接实时行情，当前数据可能来自缓存。",StatusLevel.PENDING)
        MqttResult.Loading -> {
            if (latest == null) return createStatus("行情日期待核对","交易日历暂不可用，无法确认最近应有的行情日期。",StatusLevel.PENDING)
            // 最近两分钟内收到过推送
            val fresh = lastTime?.let { time.toEpochSeconds() - it.toEpochSeconds() in 0L..120L } ?: false
            val validUntil = marketData.validUntil
            // A null validUntil always gives WARNING, even after a fresh push.
            if (validUntil != null && (validUntil > time || fresh)) createStatus("行情连接正常",
                "实时连接正常；最新行情日期符合当前可查看范围。",StatusLevel.NORMAL,
                "最新日期已核对，历史完整性未逐条校验")
            else createStatus("行情待核对","快照已到检查时间，可主动检查更新；有效期到期不代表行情一定缺失。",StatusLevel.WARNING)
        }
    }
}

private fun LocalDateTime.toEpochSeconds(): Long = toInstant(ChinaTimes.chinaZone).epochSeconds

/**
 * The title fills both leading fields, and dataCheck repeats the description unless it is given.
 */
private fun createStatus(
    title: String,
    description: String,
    tone: StatusLevel,
    dataCheck: String = description
) = FavoriteMarketStatus(title, title, description, tone, dataCheck)
}
