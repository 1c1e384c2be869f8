/*
 * Immutable, serializable settings for drawing pen lines on a chart, each with a default so an
 * empty config is valid.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import dzx.chan.client.chart.enum.PenType
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

/**
 * Encoding needs a contextual Color serializer registered in the serializers module.
 */
@Serializable
data class PenConfig(
    val visible: Boolean = true,
    @Contextual val color: Color = Color(0xFF769BA1),
    val lineWidth: Float = 2f,
    val penType: PenType = PenType.LAX,
    val standardized: Boolean = true,
    val spaceDamageEnabled: Boolean = false,
    val spaceDamageRate: Double = 0.618,
    val textLabelVisible: Boolean = true,
)
