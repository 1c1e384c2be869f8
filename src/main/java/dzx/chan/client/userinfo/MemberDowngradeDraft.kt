/*
 * Bundles a downgrade preview with the chosen pay type, mobile flag, request id and account.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberDowngradePreview
import dzx.chan.client.api.data.MemberPayType

data class MemberDowngradeDraft(
    val preview: MemberDowngradePreview,
    val payType: MemberPayType,
    val mobile: Boolean,
    val requestId: String,
    val account: String
)
