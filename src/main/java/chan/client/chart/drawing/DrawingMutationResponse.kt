/*
 * Serializable status reply, where record and scopeRevision default to null when they are omitted.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingMutationResponse(
    val status: String,
    val record: DrawingRemoteRecord? = null,
    val scopeRevision: Long? = null
)
