package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 微信登录状态查询接口的响应。
 */
@Serializable
@Stable
data class WxLoginStatusResponse(
    val status: String = "",
    val message: String = "",
    val token: Token? = null,
)
