package dzx.chan.client.userinfo

import app.chan.client.AppDispatchers
import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.MemberPaymentStatusResponse
import dzx.chan.client.api.data.MemberPurchaseRequest
import dzx.chan.client.api.data.MemberWithdrawRequest
import dzx.chan.client.api.data.MemberWithdrawResponse
import dzx.chan.client.api.data.UserUpdateEmailRequest
import dzx.chan.client.api.data.UserUpdateNickNameRequest
import dzx.chan.client.api.data.UserUpdatePhoneRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class MemberViewModel {

    private class UserUpdateFetcher(
        private val viewModel: MemberViewModel,
        private val field: ProfileField,
        private val value: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<Unit> =
            when (field) {
                ProfileField.Phone -> viewModel.api.updatePhone(UserUpdatePhoneRequest(value))
                ProfileField.NickName -> viewModel.api.updateNickName(UserUpdateNickNameRequest(value))
                ProfileField.Email -> viewModel.api.updateEmail(UserUpdateEmailRequest(value))
            }
    }

    private class WithdrawFetcher(
        private val viewModel: MemberViewModel,
        private val amount: Long,
        private val state: UserInfoState,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<MemberWithdrawResponse> =
            viewModel.api.withdrawMember(
                MemberWithdrawRequest(
                    points = amount,
                    accountType = "BANK",
                    bankName = state.withdrawBankName.trim(),
                    accountNo = state.withdrawAccountNumber.trim(),
                    accountName = state.withdrawAccountName.trim(),
                ),
            )
    }

    private class PaymentStatusFetcher(
        private val viewModel: MemberViewModel,
        private val orderNo: String,
        private val useQueryForValidation: Boolean,
    ) {
        suspend fun runSuspend(scope: CoroutineScope): Result<MemberPaymentStatusResponse> =
            if (useQueryForValidation) {
                // The flag picks between two lookups, and both take the same orderNo request.
                viewModel.api.queryMemberPaymentStatus(MemberPaymentRequest(orderNo = orderNo))
            } else {
                viewModel.downgradePreviewLoader(MemberPaymentRequest(orderNo = orderNo))
            }
    }

    private class PurchaseRunner(
        private val version: Long,
        private val viewModel: MemberViewModel,
        private val request: MemberPurchaseRequest,
        private val userId: String,
    ) {
        suspend fun runSuspend(scope: CoroutineScope) {
            try {
                // The purchase call runs on the IO dispatcher. The version and user checks below
                // run only after it returns, so they see any purchase or sign-in change made while
                // the call was pending.
                val result = withContext(AppDispatchers.ioDispatcher) {
                    viewModel.api.purchaseMember(request)
                }
                // A newer purchase was started or the signed-in user changed meanwhile.
                if (version != viewModel.purchaseRequestVersion || userId != viewModel.currentUserIdProvider()) {
                    return
                }
                // A success counts only with a non-null response, a non-blank orderNo and a
                // non-blank mobilePaymentAction. Any other success shows the re-order message
                // instead.
                result.onSuccess { response ->
                    if (response != null &&
                        response.orderNo.isNotBlank() &&
                        !response.mobilePaymentAction.isNullOrBlank()
                    ) {
                        viewModel.mutableUiState.update {
                            it.copy(
                                activeMemberRequest = false,
                                mobilePaymentResponse = response,
                                mobilePaymentLaunchVersion = it.mobilePaymentLaunchVersion + 1,
                                paymentStatusMessage = response.paymentMessage.ifBlank {
                                    it.paymentStatusMessage
                                },
                            )
                        }
                        // Polling starts only after the state holds this response, and only for a
                        // non-blank orderNo.
                        viewModel.pollPaymentStatus(response.orderNo)
                    } else {
                        viewModel.mutableUiState.update {
                            it.copy(
                                actionMessage = "移动支付参数已失效，请重新下单",
                                activeMemberRequest = false,
                            )
                        }
                    }
                }.onFailure { throwable ->
                    viewModel.mutableUiState.update {
                        it.copy(
                            actionMessage = throwable.message ?: "重新打开支付失败",
                            activeMemberRequest = false,
                        )
                    }
                }
            } finally {
                // Only the latest purchase may clear the in-flight flag.
                if (version == viewModel.purchaseRequestVersion) {
                    // This block also runs after the early return above and on cancellation. A
                    // stale run leaves the flag to the newer purchase.
                    viewModel.mutableUiState.update {
                        it.copy(
                            activeMemberRequest = false,
                        )
                    }
                }
            }
        }
    }
}
