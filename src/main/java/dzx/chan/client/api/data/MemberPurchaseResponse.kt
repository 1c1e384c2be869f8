/*
 * Holds the server's reply to a membership purchase as a serializable data class that Compose
 * treats as stable. Every property has a default, so kotlinx.serialization decodes a reply with
 * missing keys without failing.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to empty strings, zeros, BUY, WECHAT, CREATED and FREE. The payment,
 * QR-code, mobile-link and WeChat signing properties stay null unless the reply supplies them.
 */
@Serializable
@Stable
data class MemberPurchaseResponse(
    val orderId: String = "",
    val orderNo: String = "",
    val orderType: MemberPlanType = MemberPlanType.BUY,
    val payType: MemberPayType = MemberPayType.WECHAT,
    val orderStatus: MemberOrderStatus = MemberOrderStatus.CREATED,
    val beforeLevel: MemberLevel = MemberLevel.FREE,
    val afterLevel: MemberLevel = MemberLevel.FREE,
    val cashAmount: Double = 0.0,
    val pointsAmount: Long = 0L,
    val purchasedMonths: Int = 0,
    val purchasedDays: Int = 0,
    val convertedDays: Int = 0,
    val totalDays: Int = 0,
    val memberExpireAt: String? = null,
    val paymentMessage: String = "",
    val paymentId: String? = null,
    val paymentNo: String? = null,
    val qrCodeBase64: String? = null,
    val paymentExpireAt: String? = null,
    val mobilePaymentAction: String? = null,
    val mobilePaymentUrl: String? = null,
    val wechatTimeStamp: String? = null,
    val wechatNonceStr: String? = null,
    val wechatPackageValue: String? = null,
    val wechatSignType: String? = null,
    val wechatPaySign: String? = null,
)
