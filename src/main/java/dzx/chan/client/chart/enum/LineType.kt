/*
 * Serializable chart line styles with descriptions; JSON input named HOLLOW_UP_CANDLE or
 * SOLID_UP_CANDLE decodes to STANDARD_CANDLE.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class LineType(
    val desc: String,
) {

    @JsonNames(
        "HOLLOW_UP_CANDLE",
        "SOLID_UP_CANDLE",
    )
    STANDARD_CANDLE(
        desc = "标准K线"
    ),
    CHAN_KLINE(
        desc = "缠论K线"
    ),
}
