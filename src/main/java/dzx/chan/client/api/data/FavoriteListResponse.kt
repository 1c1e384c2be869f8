/*
 * Holds a serializable snapshot of an account's favorites (update time, revision, items, optional
 * groups) and decides whether a stored update time is stale against today's date in the system
 * time zone.
 */
package dzx.chan.client.api.data

import app.chan.client.util.LocalDateTimeSerializer
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteListResponse(
    val account: String = "anonymous",
    @Serializable(with = LocalDateTimeSerializer::class)
    val updAt: LocalDateTime,
    val revision: Long = 0,
    val items: List<FavoriteItem>,
    val groups: List<FavoriteGroup>? = null,
) {
    companion object {
        /**
         * Only calendar dates are compared, so the time of day never matters.
         */
        fun isExpired(time: LocalDateTime): Boolean {
            // 前一个 更新时间
            val prevLocalDate = time.date

            // 当前日期
            val currentLocalDate = Clock.System.now()
                .toLocalDateTime(TimeZone.currentSystemDefault()).date

            // ISO numbering: Monday is 1, Sunday is 7.
            return when (currentLocalDate.dayOfWeek.isoDayNumber) {
                // Saturday: an update from Friday or earlier counts as expired.
                6 -> prevLocalDate <= currentLocalDate.minus(DatePeriod(days = 1))
                // Sunday: an update from Saturday stays valid, but one from Friday or earlier
                // expires.
                7 -> prevLocalDate <= currentLocalDate.minus(DatePeriod(days = 2))
                else -> prevLocalDate < currentLocalDate
            }
        }
    }
}
