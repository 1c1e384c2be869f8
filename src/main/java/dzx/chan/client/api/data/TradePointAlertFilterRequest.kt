package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 交易点提醒多维筛选请求。
 */
@Serializable
@Stable
data class TradePointAlertFilterRequest(
    val securityCode: String? = null,
    val klineFreq: String? = null,
    val signalType: String? = null,
    val signalSource: String? = null,
    val lifecycleStatus: String? = null,
)
