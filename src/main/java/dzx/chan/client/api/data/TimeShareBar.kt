/*
 * Serializable value holding one bar's date and time strings plus open, close, high, low, volume
 * and amount figures.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class TimeShareBar(
    val date: String,
    val time: String,
    val open: Double,
    val close: Double,
    val high: Double,
    val low: Double,
    val volumeShares: Double,
    val amountYuan: Double,
)
