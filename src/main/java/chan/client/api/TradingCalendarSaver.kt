/*
 * Writes the trading calendar to a file when the result holds data; a failed result is ignored and
 * nothing is written.
 */
package chan.client.api

import dzx.chan.client.api.data.TradingCalendarResponse
import app.chan.client.util.FileUtil
import kotlinx.coroutines.CoroutineScope

class TradingCalendarSaver(
    private val result: Result<TradingCalendarResponse>
) {

    suspend fun saveTradingCalendar(scope: CoroutineScope) {
        result.getOrNull()?.let { data ->
            FileUtil.writeTradingCalendar(data)
        }
    }
}
