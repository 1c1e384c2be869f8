/*
 * Holds a member's level, status, membership dates, point balances and cash-withdrawal figures as
 * one serializable value that Compose treats as stable.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization fills any field missing from the input
 * with these values instead of failing.
 */
@Serializable
@Stable
data class MemberInfoResponse(
    val userId: String = "",
    val memberLevel: MemberLevel = MemberLevel.FREE,
    val memberStatus: MemberStatus = MemberStatus.ACTIVE,
    val memberStartAt: String? = null,
    val memberExpireAt: String? = null,
    val availablePoints: Long = 0L,
    val referralCount: Long = 0L,
    val totalEarnedPoints: Long = 0L,
    val totalUsedPoints: Long = 0L,
    val totalExpiredPoints: Long = 0L,
    val pointCashRate: Double = 0.3,
    val minWithdrawCashAmount: Double = 500.0,
    val minWithdrawPoints: Long = 1667L,
    val withdrawableCashAmount: Double = 0.0,
    val withdrawnCashAmount: Double = 0.0
)
