/*
 * QR code payload whose fields all default to empty strings, so missing JSON keys still decode.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
@Serializable
data class CommunityQrCodeResponse(
    val configId: String = "",
    val qrCodeUrl: String = "",
    val qrCodeBase64: String = "",
)
