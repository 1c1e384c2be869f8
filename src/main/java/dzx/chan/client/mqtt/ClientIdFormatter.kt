/*
 * Builds lowercase string fragments: a member-level prefix that ends in a hyphen, and a platform
 * label.
 */
package dzx.chan.client.mqtt

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import dzx.chan.client.enum.PlatformType

fun formatMemberPrefix(userId: String, memberLevel: MemberLevel, memberStatus: MemberStatus): String {
    // anonymous 用户或非 ACTIVE 会员一律按 FREE 处理。
    val effMemberLevel = if (userId != "anonymous" && memberStatus == MemberStatus.ACTIVE) {
        memberLevel
    } else {
        MemberLevel.FREE
    }
    // The result is the level's enum name in lowercase plus a hyphen, so FREE gives "free-".
    return "${effMemberLevel.name.lowercase()}-"
}

fun formatPlatform(currentPlatform: PlatformType, isH5: Boolean): String {
    // Only Web with isH5 gives "h5". Web without H5 falls through to "web".
    return if (currentPlatform == PlatformType.Web && isH5) {
        "h5"
    } else {
        currentPlatform.name.lowercase()
    }
}
