/*
 * Holds the user account data decoded with kotlinx.serialization, where absent optional fields
 * fall back to a free, active member with zero revisions and empty email and sync key.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * favoriteLimit defaults to the FREE level's limit even when memberLevel is set, so a payload with
 * another level but no favoriteLimit keeps the free limit.
 */
@Serializable
@Stable
data class UserInfoResponse(
    val account: String,
    val phone: String,
    val nickName: String,
    val email: String = "",
    val hasLoginPassword: Boolean = true,
    val wechatBound: Boolean = false,
    val memberLevel: MemberLevel = MemberLevel.FREE,
    val memberStatus: MemberStatus = MemberStatus.ACTIVE,
    val favoriteLimit: Int = MemberLevel.FREE.favoriteLimit,
    val config: String? = null,
    val syncKey: String = "",
    val favoriteRevision: Long = 0L,
    val configRevision: Long = 0L,
)
