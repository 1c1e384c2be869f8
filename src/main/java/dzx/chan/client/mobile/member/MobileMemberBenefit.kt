/*
 * Holds one benefit row: a title plus the text for each member level, where textFor returns the
 * text that matches the given MemberLevel.
 */
package dzx.chan.client.mobile.member

import dzx.chan.client.api.data.MemberLevel

data class MobileMemberBenefit(
    val title: String,
    private val free: String,
    private val vip: String,
    private val svip: String
) {
    fun textFor(level: MemberLevel): String {
        return when (level) {
            MemberLevel.FREE -> free
            MemberLevel.VIP -> vip
            MemberLevel.SVIP -> svip
        }
    }
}
