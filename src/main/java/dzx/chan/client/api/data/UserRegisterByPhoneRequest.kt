/*
 * Bundles phone, password, nickname, the two captcha strings and the terminal into one
 * serializable, Compose-stable registration payload.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserRegisterByPhoneRequest(
    val phone: String,
    val password: String,
    val nickName: String,
    val captcha: String,
    val captchaKey: String,
    val terminal: UserTerminal
)
