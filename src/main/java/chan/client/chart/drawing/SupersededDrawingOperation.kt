/*
 * Carries an operation's id, deletion flag and string payload; kotlinx.serialization generates its
 * encoder and decoder.
 */
package chan.client.chart.drawing

import kotlinx.serialization.Serializable

@Serializable
data class SupersededDrawingOperation(
    val operationId: String,
    val deleted: Boolean,
    val payload: String
)
