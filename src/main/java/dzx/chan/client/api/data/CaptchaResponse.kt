/*
 * Captcha payload; no field has a default, so each one must appear in the decoded JSON.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Stable
@Serializable
data class CaptchaResponse(
    val key: String,
    val base64Img: String,
    val expireSeconds: Long,
)
