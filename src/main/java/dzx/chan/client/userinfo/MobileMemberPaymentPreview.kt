/*
 * Groups a plan code, pay type and account with optional purchase and downgrade previews, which
 * both default to null.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberDowngradePreview
import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberPurchasePreview

data class MobileMemberPaymentPreview(
    val planCode: String,
    val payType: MemberPayType,
    val account: String,
    val purchase: MemberPurchasePreview? = null,
    val downgrade: MemberDowngradePreview? = null
)
