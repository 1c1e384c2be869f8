package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * 员工(用户)发起积分提现申请请求。
 */
@Stable
@Serializable
data class MemberWithdrawRequest(
    val points: Long,
    val accountType: String,
    val bankName: String,
    val accountNo: String,
    val accountName: String,
)
