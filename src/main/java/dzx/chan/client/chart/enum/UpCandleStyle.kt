/*
 * Picks hollow or solid up-candles; the hollow flag carries that choice as a boolean.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.chart.enum.UpCandleStyle")
enum class UpCandleStyle(
    val desc: String,
    val hollow: Boolean
) {
    HOLLOW("空心阳线", true),
    SOLID("实心阳线", false),
}
