/*
 * One benefit's text for the free, VIP and SVIP tiers, optionally multi-line.
 */
package dzx.chan.client.userinfo

data class MemberBenefitRow(
    val title: String,
    val freeText: String,
    val vipText: String,
    val svipText: String,
    val multiLine: Boolean = false
)
