/*
 * Sends a membership purchase or downgrade request on the IO dispatcher and writes the outcome
 * into the view model's UI state. A result is dropped if a newer request or a different user has
 * taken over. On success the code branches: a downgrade must be confirmed before its draft is
 * cleared, a mobile wallet response starts an app payment, a desktop wallet response shows a QR
 * code, and any other success shows a toast and reloads user and member data. On failure the draft
 * is kept so the user can retry.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberOrderStatus
import dzx.chan.client.api.data.MemberPayType
import dzx.chan.client.api.data.MemberPurchasePreview
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.PaymentStatus
import dzx.chan.client.api.data.displayPaymentType
import app.chan.client.AppDispatchers
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

@OptIn(ExperimentalUuidApi::class)
internal suspend fun MemberViewModel.runPurchase(
    planCode: String,
    payType: MemberPayType,
    downgradeDraft: MemberDowngradeDraft?,
    requestVersion: Long,
    userId: String,
    isMobile: Boolean,
    preview: MemberPurchasePreview?
) {
    try {
        val payTypeText = payType.name
        // A downgrade reuses its draft's requestId, so a retry goes out under the same id. Other
        // purchases get a fresh random hex UUID, and all expected-price fields are null.
        val request = MemberPurchaseRequest(
            planCode = planCode,
            payType = payTypeText,
            requestId = downgradeDraft?.requestId ?: Uuid.random().toHexString(),
            downgrade = downgradeDraft != null,
            svipDailyPrice = downgradeDraft?.preview?.svipDailyPrice,
            vipDailyPrice = downgradeDraft?.preview?.vipDailyPrice,
            expectedCashPrice = downgradeDraft?.preview?.cashPrice,
            expectedPointsPrice = downgradeDraft?.preview?.pointsPrice,
            expectedMonths = downgradeDraft?.preview?.purchasedMonths,
            expectedDays = downgradeDraft?.preview?.purchasedDays
        )
        val result = withContext(AppDispatchers.ioDispatcher) {
            purchaseAction(request, isMobile)
        }
        // Here requestId is the view model's latest request version, not request.requestId. If
        // version 5 returns after version 6 has started, this returns without changing state, and
        // the finally block leaves the flag alone for version 6.
        if (requestVersion != requestId || userId != currentUserIdProvider()) {
            return
        }
        val response = result.getOrNull()
        val exception = result.exceptionOrNull()
        if (exception == null) {
            if (downgradeDraft != null) {
                // The downgrade draft is kept until the server has confirmed the order.
                val confirmed = if (response != null) {
                    // A null response counts as unconfirmed. Points payments need a PAID status.
                    // Mobile payments need an order number and a payment action, and desktop
                    // payments need an order number and a QR code.
                    if (payType == MemberPayType.POINTS) {
                        response.orderStatus == MemberOrderStatus.PAID
                    } else if (isMobile) {
                        response.orderNo.isNotBlank() && !response.mobilePaymentAction.isNullOrBlank()
                    } else {
                        response.orderNo.isNotBlank() && !response.qrCodeBase64.isNullOrBlank()
                    }
                } else {
                    false
                }
                // The draft and error stay in state so the same requestId can be resent.
                // isPurchasingMember is reset by the finally block, because this request passed
                // the version check.
                if (!confirmed) {
                    mutableUiState.update { state ->
                        state.copy(
                            memberErrorMessage = "尚未确认订单结果，请使用原请求重试",
                            downgradeDraft = downgradeDraft
                        )
                    }
                    ToasterViewModel.showWarning("尚未确认订单结果，请使用原请求重试")
                    return
                }
                mutableUiState.update { state ->
                    state.copy(downgradeDraft = null)
                }
            }
            // The mobile wallet branch clears any QR payment and keeps both the response and the
            // request that produced it.
            if (isMobile &&
                payType in setOf(MemberPayType.WECHAT, MemberPayType.ALIPAY) &&
                response != null &&
                !response.mobilePaymentAction.isNullOrBlank() &&
                response.orderNo.isNotBlank()
            ) {
                val appName = displayPaymentType(response)
                mutableUiState.update { state ->
                    state.copy(
                        isPurchasingMember = false,
                        activeQrPayment = null,
                        activeMobilePayment = response,
                        activeMobilePaymentRequest = request,
                        mobilePaymentLaunchVersion = state.mobilePaymentLaunchVersion + 1,
                        paymentMessage = response.paymentMessage.ifBlank { "正在拉起$appName" },
                        paymentStatus = PaymentStatus.PENDING
                    )
                }
                pendingOrderNo = response.orderNo
                return
            }
            // The desktop branch stores the purchase and downgrade previews alongside the QR
            // response. For a plain purchase, the downgrade preview is null.
            if (!isMobile &&
                payType in setOf(MemberPayType.WECHAT, MemberPayType.ALIPAY) &&
                response != null &&
                !response.qrCodeBase64.isNullOrBlank() &&
                response.orderNo.isNotBlank()
            ) {
                val appName = if (payType == MemberPayType.ALIPAY) "支付宝" else "微信"
                mutableUiState.update { state ->
                    state.copy(
                        isPurchasingMember = false,
                        activePurchasePreview = preview,
                        activeDowngradePreview = downgradeDraft?.preview,
                        activeQrPayment = response,
                        paymentMessage = response.paymentMessage.ifBlank { "请使用${appName}扫码完成支付" },
                        paymentStatus = PaymentStatus.PENDING
                    )
                }
                pendingOrderNo = response.orderNo
                return
            }
            // This is reached for POINTS payments, or when a wallet response lacked an action or
            // QR code. ifBlank covers an empty message, and ?: covers a null response.
            ToasterViewModel.showSuccess(
                response?.paymentMessage?.ifBlank { "会员操作成功" } ?: "会员操作成功"
            )
            mutableUiState.update { state ->
                state.copy(
                    isPurchasingMember = false,
                    memberActionSuccessVersion = state.memberActionSuccessVersion + 1
                )
            }
            loadUserInfo()
            refreshMemberInfo()
        } else {
            val msg = exception.message ?: "会员操作失败"
            ToasterViewModel.showWarning(msg)
            mutableUiState.update { state ->
                state.copy(
                    isPurchasingMember = false,
                    memberErrorMessage = msg,
                    downgradeDraft = downgradeDraft ?: state.downgradeDraft
                )
            }
        }
    } finally {
        // Only the latest request may clear the purchasing flag.
        if (requestVersion == requestId) {
            // This also runs when purchaseAction throws or the coroutine is cancelled, since
            // neither case reaches the branches above.
            mutableUiState.update { it.copy(isPurchasingMember = false) }
        }
    }
}
