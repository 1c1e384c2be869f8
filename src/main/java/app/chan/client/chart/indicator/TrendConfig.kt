/*
 * Serializable trend-overlay settings, hidden by default; the @Contextual color requires a
 * contextual Color serializer registered with the serialization format.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class TrendConfig(
    val visible: Boolean = false,
    val showDeveloping: Boolean = true,
    val showLabels: Boolean = true,
    @Contextual
    val color: Color = Color(0xFFB58222),
    val lineWidth: Float = 4f
)
