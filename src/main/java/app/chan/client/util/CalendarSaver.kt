/*
 * Stores a trading calendar in the in-memory cache under its year, and also as encrypted JSON on
 * disk when app state is available.
 */
package app.chan.client.util

import dzx.chan.client.api.data.TradingCalendarResponse

internal class CalendarSaver(private val calendar: TradingCalendarResponse) {
    suspend fun save() {
        FileUtil.tradingCalendarCache.put(calendar.year, calendar)
        if (FileUtil.database.appState.isAvailable()) {
            FileUtil.writeEncryptedText("cache/calendar.json", JsonConfig.json.encodeToString(TradingCalendarResponse.serializer(), calendar))
        }
    }
}
