/*
 * Holds serializable crosshair settings: visibility, a color that defaults to 70% alpha, and line
 * width.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class CrosshairConfig(
    val visible: Boolean = true,
    @Contextual val color: Color = Color(0xFF8B949E).copy(alpha = .7f),
    val lineWidth: Float = 3f,
)
