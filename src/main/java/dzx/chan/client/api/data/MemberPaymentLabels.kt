/*
 * Returns a fixed label for WECHAT_VIRTUAL mobile payments, otherwise the pay type's displayName.
 */
package dzx.chan.client.api.data

fun displayPaymentType(response: MemberPurchaseResponse): String {
    return if (response.mobilePaymentAction == "WECHAT_VIRTUAL") {
        "微信虚拟支付"
    } else {
        response.payType.displayName
    }
}
