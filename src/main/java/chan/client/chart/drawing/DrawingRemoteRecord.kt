/*
 * Serializable remote drawing record in which every field is required, since none has a default.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingRemoteRecord(
    val id: String,
    val revision: Long,
    val deleted: Boolean,
    val payload: String,
    val operationId: String
)
