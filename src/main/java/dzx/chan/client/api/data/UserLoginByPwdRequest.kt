/*
 * Account-name login payload, otherwise the same in shape as UserLoginByPhoneRequest.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

@Serializable
@Stable
data class UserLoginByPwdRequest(
    val account: String,           // 用户账号
    val password: String,          // 用户密码
    val captcha: String,           // 验证码
    val captchaKey: String,        // 验证码的key
    val terminal: UserTerminal     // 用户登录端
)
