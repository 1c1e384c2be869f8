/*
 * Serializable website login challenge with no defaults, so decoding fails if any field is absent.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class WxWebsiteLoginChallenge(
    val claimId: String,
    val appId: String,
    val redirectUri: String,
    val state: String,
    val authorizationUrl: String,
    val expireSeconds: Int,
)
