package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 修改密码请求
 */
@Serializable
@Stable
data class UserChangePwdRequest(
    val currentPwd: String,
    val newPwd: String,
)
