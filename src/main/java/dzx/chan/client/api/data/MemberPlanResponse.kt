/*
 * Holds one membership plan, with its cash and points prices, as decoded from JSON.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode; for example, an absent planType
 * gives BUY.
 */
@Serializable
@Stable
data class MemberPlanResponse(
    val code: String = "",
    val name: String = "",
    val planType: MemberPlanType = MemberPlanType.BUY,
    val targetLevel: MemberLevel = MemberLevel.FREE,
    val months: Int = 0,
    val days: Int = 0,
    val cashPrice: Double = 0.0,
    val pointsPrice: Long = 0L,
    val allowPointsDeduct: Boolean = false,
    val remark: String? = null
)
