/*
 * Holds serializable last-price line settings; because Color is @Contextual, serializing needs a
 * Color serializer registered in the module.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class LastPriceLineConfig(
    val visible: Boolean = true,
    @Contextual val color: Color = Color(0xFFE8C64E),
    val lineWidth: Float = 2f,
)
