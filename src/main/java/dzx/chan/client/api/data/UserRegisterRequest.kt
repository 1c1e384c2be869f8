package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 注册请求
 */
@Serializable
@Stable
data class UserRegisterRequest(
    val password: String,
    val nickName: String,
    val captcha: String,
    val captchaKey: String,
    val terminal: UserTerminal,
)
