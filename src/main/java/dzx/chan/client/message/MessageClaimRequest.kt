/*
 * Serializable payload pairing one client id with a list of message id strings.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

@Serializable
data class MessageClaimRequest(
    val clientId: String,
    val ids: List<String>,
)
