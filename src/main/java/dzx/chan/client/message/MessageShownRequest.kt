/*
 * Serializable request body carrying a client ID and its message claims.
 */
package dzx.chan.client.message

import kotlinx.serialization.Serializable

/**
 * The kotlinx serialization plugin needs MessageClaim to be serializable too.
 */
@Serializable
data class MessageShownRequest(
    val clientId: String,
    val claims: List<MessageClaim>,
)
