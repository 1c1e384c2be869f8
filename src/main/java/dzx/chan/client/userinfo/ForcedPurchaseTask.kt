/*
 * Runs a purchase through the view model's purchaseAction with the proration flag fixed to true,
 * returning its Result unchanged.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberPurchaseResponse

internal class ForcedPurchaseTask(
    private val viewModel: MemberViewModel,
    private val request: MemberPurchaseRequest,
) {
    suspend fun runSuspend(): Result<MemberPurchaseResponse> = viewModel.purchaseAction(
        request,
        true,
    )
}
