/*
 * Enumerates the six element kinds that a highlight source's type can name.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
enum class IntervalNestingHighlightType {
    KLINE,
    PEN,
    PEN_PIVOT,
    SEGMENT,
    TREND,
    SEGMENT_PIVOT,
}
