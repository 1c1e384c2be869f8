/*
 * Serializable payment methods, each carrying a Chinese label for display.
 */
package dzx.chan.client.api.data

import kotlinx.serialization.Serializable

@Serializable
enum class MemberPayType(val displayName: String) {
    WECHAT("微信支付"),
    ALIPAY("支付宝"),
    POINTS("积分兑换"),
    CASH("现金支付")
}
