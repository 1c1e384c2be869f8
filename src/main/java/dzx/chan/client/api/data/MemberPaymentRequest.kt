package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 会员订单支付请求。
 */
@Serializable
@Stable
data class MemberPaymentRequest(
    val orderNo: String
)
