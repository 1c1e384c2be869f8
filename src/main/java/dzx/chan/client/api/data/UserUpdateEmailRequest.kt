package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 用户更新邮箱请求参数
 */
@Serializable
@Stable
data class UserUpdateEmailRequest(
    val email: String
)
