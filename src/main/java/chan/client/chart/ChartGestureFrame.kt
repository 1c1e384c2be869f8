/*
 * Immutable snapshot of one accumulated gesture: latest centroid, summed pan, multiplied zoom.
 */
package chan.client.chart

import androidx.compose.ui.geometry.Offset

data class ChartGestureFrame(
    val centroid: Offset,
    val pan: Offset,
    val zoom: Float
)
