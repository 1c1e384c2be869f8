/*
 * Holds one candlestick row decoded from the short keys d, t and v, with values read through
 * KlineValuesSerializer. The getters take open, close, high, low, volume and amount from indexes 1
 * to 6. Date and time are joined only when the frequency code contains "min".
 */
package dzx.chan.client.api.data

import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.ext.datetime.parseDateTime
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KlineItem(
    @SerialName("d") val date: String,
    @SerialName("t") val time: String,
    @SerialName("v") @Serializable(with = KlineValuesSerializer::class) var values: List<Double>
) {
    /**
     * Each getter indexes values directly, so a list shorter than seven entries throws
     * IndexOutOfBoundsException on access.
     */
    val open: Double
        get() = values[1]

    val close: Double
        get() = values[2]

    val high: Double
        get() = values[3]

    val low: Double
        get() = values[4]

    val volume: Double
        get() = values[5]

    val amount: Double
        get() = values[6]

    fun getDateTime(freq: KlineFreq): String {
        // time字段为空或与date相同时直接返回date
        if (time.isNotBlank() && time != date) {
            // 分钟线拼接date和time
            return if (freq.code.contains("min")) "$date $time" else date
        }
        return date
    }

    /**
     * Parses date as an ISO date and throws if it is malformed.
     */
    val localDate: LocalDate
        get() = LocalDate.parse(date)

    fun getLocalDateTime(freq: KlineFreq): LocalDateTime? {
        // time字段为空或与date相同时只按date解析
        if (time.isNotBlank() && time != date) {
            return if (freq.code.contains("min")) {
                LocalDateTime.parseDateTime("$date $time", "yyyy-MM-dd HH:mm")
            } else {
                // Non-minute frequencies ignore a distinct time and parse the date alone.
                LocalDateTime.parseDateTime(date, "yyyy-MM-dd")
            }
        }
        return LocalDateTime.parseDateTime(date, "yyyy-MM-dd")
    }
}
