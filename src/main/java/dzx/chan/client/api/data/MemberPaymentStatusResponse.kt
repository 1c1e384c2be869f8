/*
 * Carries an order's payment status as serializable data; defaults let input missing any field
 * still decode.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Marks the class stable for Compose, so equal instances can skip recomposition.
 */
@Stable
@Serializable
data class MemberPaymentStatusResponse(
    val orderNo: String = "",
    val paymentNo: String = "",
    val orderStatus: MemberOrderStatus = MemberOrderStatus.CREATED,
    val paymentStatus: PaymentStatus = PaymentStatus.CREATED,
    val paidAt: String? = null,
    val paymentExpireAt: String? = null,
    val message: String = "",
)
