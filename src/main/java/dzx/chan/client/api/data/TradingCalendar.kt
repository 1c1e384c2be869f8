/*
 * Serializable calendar pairing an ordered list of time periods with a set of integer dates, where
 * duplicate dates collapse.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class TradingCalendar(
    val periods: List<TradingTimePeriod>,
    val dates: Set<Int>
)
