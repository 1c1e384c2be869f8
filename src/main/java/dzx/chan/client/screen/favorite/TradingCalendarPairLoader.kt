/*
 * Loads the CN trading calendars for the year of the shared date and for the year before it.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.runtime.MutableState
import chan.client.api.SecurityRepository
import dzx.chan.client.api.data.TradingCalendar
import dzx.chan.client.api.data.TradingCalendarRequest
import kotlinx.datetime.LocalDateTime

/**
 * 拉取交易日历。
 */
internal class TradingCalendarPairLoader(
    private val repository: SecurityRepository,
    private val date: MutableState<LocalDateTime>,
) {
    /** 返回当前自然年与上一自然年的 "CN" 交易日历；获取失败或缺失按 null 处理。 */
    suspend fun fetchCalendarPair(): Pair<TradingCalendar?, TradingCalendar?> {
        val currentYear = date.value.year
        // The two requests run one after another; a failed result, or a response without a CN
        // entry, becomes null on that side of the pair.
        val currentCalendar = repository.fetchTradingCalendar(
            TradingCalendarRequest(year = currentYear)
        ).getOrNull()?.calendars?.get("CN")
        val previousCalendar = repository.fetchTradingCalendar(
            TradingCalendarRequest(year = date.value.year - 1)
        ).getOrNull()?.calendars?.get("CN")
        // For year Y, the pair is (calendar for Y, calendar for Y minus 1).
        return currentCalendar to previousCalendar
    }

}
