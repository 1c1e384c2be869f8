/*
 * Carries the outcome of a points withdrawal request: its id, points, cash amount, status and
 * message.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply missing any of these keys still decodes.
 */
@Stable
@Serializable
data class MemberWithdrawResponse(
    val withdrawId: String = "",
    val points: Long = 0,
    val cashAmount: Double = 0.0,
    val status: PointsWithdrawStatus = PointsWithdrawStatus.PENDING,
    val message: String = "",
)
