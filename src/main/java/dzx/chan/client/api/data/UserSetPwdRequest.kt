package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 设置密码请求
 */
@Serializable
@Stable
data class UserSetPwdRequest(
    val newPwd: String,
)
