/*
 * Serializable pairing of an account string with one drawing mutation.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class DrawingMutationRequest(
    val account: String,
    val mutation: DrawingMutation,
)
