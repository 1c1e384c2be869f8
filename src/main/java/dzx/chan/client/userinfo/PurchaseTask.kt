/*
 * Runs a purchase through the view model's purchaseAction, passing the caller's forceProration
 * flag. When that flag is true, it behaves like ForcedPurchaseTask.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberPurchaseResponse

internal class PurchaseTask(
    private val viewModel: MemberViewModel,
    private val request: MemberPurchaseRequest,
    private val forceProration: Boolean,
) {
    suspend fun runSuspend(): Result<MemberPurchaseResponse> = viewModel.purchaseAction(
        request,
        forceProration,
    )
}
