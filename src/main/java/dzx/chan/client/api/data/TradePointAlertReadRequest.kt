package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 已读指定提醒请求。
 */
@Serializable
@Stable
data class TradePointAlertReadRequest(
    val alertId: String,
)
