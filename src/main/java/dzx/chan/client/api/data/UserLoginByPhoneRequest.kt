/*
 * Phone-number login payload: a password plus a captcha answer tied to its captchaKey.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Serializing this class requires UserTerminal to be serializable as well.
 */
@Serializable
@Stable
data class UserLoginByPhoneRequest(
    val phone: String,             // 手机号
    val password: String,          // 密码
    val captcha: String,           // 验证码
    val captchaKey: String,        // 验证码的key
    val terminal: UserTerminal     // 用户登录端
)
