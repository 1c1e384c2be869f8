/*
 * Decoded reply to a login-creation request, holding a QR code and its expiry.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class WxLoginCreateResponse(
    val sceneId: String = "",
    val qrCodeUrl: String = "",
    val qrCodeBase64: String = "",
    val expireSeconds: Int = 0,
    val wxOaName: String = "",
)
