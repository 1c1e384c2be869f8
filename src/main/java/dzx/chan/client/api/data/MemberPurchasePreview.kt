/*
 * Serializable, Compose-stable value describing a membership purchase: plan, purchased duration,
 * level change and expiry.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * estimatedExpireAt stays an unparsed String; remainingSeconds is Long while the day counts are
 * Int.
 */
@Serializable
@Stable
data class MemberPurchasePreview(
    val planCode: String,
    val purchasedMonths: Int,
    val purchasedDays: Int,
    val beforeLevel: MemberLevel,
    val afterLevel: MemberLevel,
    val remainingSeconds: Long,
    val convertedDays: Int,
    val estimatedExpireAt: String,
)
