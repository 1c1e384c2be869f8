/*
 * Serializable, immutable request body carrying the login terminal and an optional referrer
 * account, which defaults to null.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
@Serializable
data class WxMiniLoginCreateRequest(
    // 登录终端。
    val terminal: UserTerminal,
    val referrerAccount: String? = null,
)
