/*
 * Builds a MobileMemberPaymentPreview for one plan code from either the downgrade or the purchase
 * preview loader, chosen by the intent's downgrade flag, without touching UI state.
 */
package dzx.chan.client.userinfo

import kotlinx.coroutines.CoroutineScope

/** 订单构建器：读取预估并校验/构建 MemberOrder（无 UI 副作用）。*/
internal class OrderBuilder(
    private val plan: AccountIntent.LoadMobileMemberPreview,
    private val viewModel: MemberViewModel,
    private val planCode: String,
    private val account: String
) {
    suspend fun runSuspend(scope: CoroutineScope): Result<MobileMemberPaymentPreview> {
        // Only the preview field for this branch is set; the other keeps its constructor default.
        return if (plan.downgrade) {
            viewModel.downgradePreviewLoader(planCode).mapCatching { preview ->
                val previewOrDefault = checkNotNull(preview) { "无法读取折算预估，请重试" }
                // If the loader answers for plan B when plan A was asked for, this fails instead
                // of building an order for the wrong plan.
                check(previewOrDefault.planCode == planCode) { "预估套餐已变化，请重新选择" }
                MobileMemberPaymentPreview(
                    planCode = planCode,
                    payType = plan.payType,
                    account = account,
                    downgrade = previewOrDefault
                )
            }
        } else {
            viewModel.purchasePreviewLoader(planCode).mapCatching { preview ->
                val previewOrDefault = checkNotNull(preview) { "无法读取会员预估，请重试" }
                check(previewOrDefault.planCode == planCode) { "预估套餐已变化，请重新选择" }
                MobileMemberPaymentPreview(
                    planCode = planCode,
                    payType = plan.payType,
                    account = account,
                    purchase = previewOrDefault
                )
            }
        }
    }
}
