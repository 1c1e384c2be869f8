/*
 * Holds a dated list of raw security rows, turns them into Security objects on read, and judges
 * from the local calendar whether a list date is stale.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.enum.SecurityExchange
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import app.chan.client.util.LocalDateSerializer
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable
import kotlin.time.Clock
import kotlin.time.ExperimentalTime

/**
 * [Security] 列表 Response
 */
@Serializable
@Stable
data class SecuritiesResponse(
    @Serializable(with = LocalDateSerializer::class)
    val updAt: LocalDate,
    val items: List<Array<String>>
) {
    /**
     * Recomputed on each read; each row needs six entries, with type at index 3 and exchange at
     * index 5, and an unknown type becomes STK.
     */
    val securities: List<Security> get() {
        return items.map { ss ->
            val type = SecurityType.of(ss[3]) ?: SecurityType.STK
            val exchange = SecurityExchange.of(ss[5])
            Security(ss[0], ss[1], ss[2], type, ss[4], exchange)
        }
    }

    companion object {

        @OptIn(ExperimentalTime::class)
        fun isExpired(date: LocalDate): Boolean {
            val today = Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault()).date
            // Saturday and weekdays expire anything before today, while Sunday also accepts
            // Saturday: on Sunday the 9th, a list dated the 8th stays fresh but one dated the 7th
            // is expired.
            return when (today.dayOfWeek.isoDayNumber) {
                6 -> date <= today.minus(DatePeriod(days = 1))
                7 -> date <= today.minus(DatePeriod(days = 2))
                else -> date < today
            }
        }
    }
}
