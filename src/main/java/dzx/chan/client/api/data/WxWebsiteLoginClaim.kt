/*
 * Serializable wrapper carrying the claimId of a website login claim.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
data class WxWebsiteLoginClaim(
    val claimId: String
)
