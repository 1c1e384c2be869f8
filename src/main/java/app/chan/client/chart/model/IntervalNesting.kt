/*
 * Holds one interval's start and end times, optional indices, highlight source and extreme prices,
 * as immutable data that can be serialized and used in Compose.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field;
 * blank times and null values mark absent data.
 */
@Serializable
@Stable
data class IntervalNesting(
    val startTime: String = "",
    val endTime: String = "",
    val startIndex: Int? = null,
    val endIndex: Int? = null,
    val highlightSource: IntervalNestingHighlightSource? = null,
    val startExtremePrice: Double? = null,
    val endExtremePrice: Double? = null,
)
