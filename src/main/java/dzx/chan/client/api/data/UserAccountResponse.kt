/*
 * Carries an account with a captcha key, image string and expiry in seconds, serializable and
 * stable for Compose.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserAccountResponse(
    val account: String,
    val captchaKey: String,
    val captchaImg: String,
    val captchaExpireSeconds: Long,
)
