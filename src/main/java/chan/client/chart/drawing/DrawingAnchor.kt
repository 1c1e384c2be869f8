/*
 * Serializable point pairing a time string with a price.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingAnchor(
    val time: String,
    val price: Double,
)
