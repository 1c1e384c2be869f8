/*
 * Immutable, serializable settings for a segment pivot overlay; by default it is hidden, with a
 * fill at 10% alpha and an opaque border of the same colour.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class SegmentPivotConfig(
    val visible: Boolean = false,
    val timeValidityEnabled: Boolean = false,
    val allLineOverlap: Boolean = true,
    val enterLeaveSameDirection: Boolean = true,
    @Contextual val color: Color = Color(0xFF5857B6).copy(alpha = 0.1f),
    @Contextual val borderColor: Color = Color(0xFF5857B6),
    val borderLineWidth: Float = 2f,
    val allowAcrossTrends: Boolean = false
)
