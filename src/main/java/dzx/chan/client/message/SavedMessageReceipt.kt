/*
 * Serializable module-internal pairing of an id with a token; both fields must be present to
 * decode.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
internal data class SavedMessageReceipt(
    val id: String,
    val token: String
)
