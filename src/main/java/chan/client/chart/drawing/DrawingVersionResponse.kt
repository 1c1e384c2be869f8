/*
 * Serializable response that carries only the drawings' revision number, as a Long.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingVersionResponse(
    val revision: Long
)
