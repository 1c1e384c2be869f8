/*
 * Immutable holder for a start and end time as strings, optional prices at each end and an
 * optional highlight source.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable

@Stable
data class NestingTimeParam(
    val startTime: String,
    val endTime: String,
    val startExtremePrice: Double?,
    val endExtremePrice: Double?,
    val highlightSource: IntervalNestingHighlightSource?,
)
