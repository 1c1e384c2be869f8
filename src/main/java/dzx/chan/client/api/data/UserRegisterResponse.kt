package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 注册响应
 */
@Serializable
@Stable
data class UserRegisterResponse(
    val token: Token,
)
