/*
 * Pairs a pointer position with a string flag as one value.
 */
package dzx.chan.client.chart.timeshare

import androidx.compose.ui.geometry.Offset

private data class TimeShareHoverInput(
    val position: Offset,
    val flag: String
)
