/*
 * Models one points-withdrawal record that kotlinx.serialization decodes and Compose treats as
 * stable.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON without a key still decodes, falling back to empty text,
 * zero, PENDING or null.
 */
@Serializable
@Stable
data class MemberWithdrawHistoryResponse(
    val id: String = "",
    val points: Long = 0,
    val cashAmount: Double = 0.0,
    val status: PointsWithdrawStatus = PointsWithdrawStatus.PENDING,
    val bankName: String = "",
    val accountName: String = "",
    val accountNoMasked: String = "",
    val remark: String? = null,
    val createTime: String? = null,
    val updateTime: String? = null,
)
