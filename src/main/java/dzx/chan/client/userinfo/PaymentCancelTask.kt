/*
 * Asks for a member payment to be cancelled on the IO dispatcher, then applies the outcome to the
 * view model's UI state only if the request is still current for the same user. A SUCCESS status
 * records the order number as pending, any other status is stored and shown in a toast, and a
 * failed call leaves a message saying the cancel is not yet confirmed.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberPaymentRequest
import dzx.chan.client.api.data.PaymentStatus
import app.chan.client.AppDispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class PaymentCancelTask(
    private val requestId: Long,
    private val viewModel: MemberViewModel,
    private val userId: String,
    private val orderNo: String
) {
    suspend fun runSuspend() {
        val result = withContext(AppDispatchers.ioDispatcher) {
            viewModel.orderPaymentCancel(MemberPaymentRequest(orderNo = orderNo))
        }
        // Ignore results that belong to an outdated request or to another user.
        if (requestId != viewModel.requestId || userId != viewModel.currentUserIdProvider()) return
        viewModel.mutableUiState.update { it.copy(isCancellingPayment = false) }
        result.getOrNull()?.let { response ->
            if (response.paymentStatus == PaymentStatus.SUCCESS) {
                // A blank order number in the response falls back to the one this task sent.
                viewModel.pendingOrderNo = response.orderNo.ifBlank { orderNo }
            } else {
                viewModel.mutableUiState.update {
                    it.copy(paymentStatus = response.paymentStatus)
                }
                ToasterViewModel.showInfo(response.message.ifBlank { "取消申请已受理，正在确认订单状态" })
            }
        }
        result.exceptionOrNull()?.let {
            viewModel.mutableUiState.update {
                it.copy(paymentMessage = "取消请求尚未确认，请稍后核查订单；如已付款，会员权益仍将按实际结果发放")
            }
        }
    }
}
