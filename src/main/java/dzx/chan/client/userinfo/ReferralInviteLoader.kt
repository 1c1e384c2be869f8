/*
 * Fetches the member's referral invite QR code data from the view model's API and returns the
 * Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberReferralInviteResponse
import kotlinx.coroutines.CoroutineScope

internal class ReferralInviteLoader(private val viewModel: MemberViewModel) {
    suspend fun runWithScope(scope: CoroutineScope): Result<MemberReferralInviteResponse> =
        viewModel.api.getReferralInviteQrcode()
}
