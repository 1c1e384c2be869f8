/*
 * Serializable change to one drawing, identified by scope and id, carrying its base revision,
 * operation id and a nullable payload.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingMutation(
    val scope: String,
    val id: String,
    val baseRevision: Long,
    val operationId: String,
    val deleted: Boolean,
    val payload: String?,
)
