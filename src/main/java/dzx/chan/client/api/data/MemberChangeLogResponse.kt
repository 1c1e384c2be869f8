/*
 * Holds one membership change record decoded by kotlinx.serialization, pairing before and after
 * level and expiry with optional payment details.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes: id and changeType become
 * empty strings, the rest null.
 */
@Serializable
@Stable
data class MemberChangeLogResponse(
    val id: String = "",
    val changeType: String = "",
    val beforeLevel: String? = null,
    val afterLevel: String? = null,
    val beforeExpireAt: String? = null,
    val afterExpireAt: String? = null,
    val changedDays: Int? = null,
    val reason: String? = null,
    val createTime: String? = null,
    val payType: MemberPayType? = null,
    val cashAmount: Double? = null,
    val pointsAmount: Long? = null
)
