/*
 * Serializable live-stream position whose fields all default to null.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class KlineLiveCursor(
    val streamEpoch: String? = null,
    val lastRevision: Long? = null,
    val lastFinalizedSequence: Long? = null,
)
