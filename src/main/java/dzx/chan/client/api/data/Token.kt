/*
 * Serializable credential record pairing access and refresh tokens with their lifetime and expiry
 * values.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Decoding fills account with anonymous when that field is absent.
 */
@Serializable
@Stable
data class Token(
    val account: String = "anonymous",
    val accessTokenId: String,
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val expiresAt: Long,
    val refreshExpiresIn: Long,
    val refreshExpiresAt: Long,
    val tokenType: String,
)
