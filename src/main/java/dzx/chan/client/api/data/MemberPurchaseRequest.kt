/*
 * Holds one membership purchase request as an immutable serializable value; callers must supply
 * planCode, payType and requestId, and every other field defaults to false or null.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization accepts input that omits any of the defaulted fields.
 */
@Serializable
@Stable
data class MemberPurchaseRequest(
    val planCode: String,
    val payType: String,
    val requestId: String,
    val downgrade: Boolean = false,
    val svipDailyPrice: Double? = null,
    val vipDailyPrice: Double? = null,
    val expectedCashPrice: Double? = null,
    val expectedPointsPrice: Long? = null,
    val expectedMonths: Int? = null,
    val expectedDays: Int? = null,
)
