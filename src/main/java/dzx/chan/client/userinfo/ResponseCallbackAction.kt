/*
 * Zero-argument action that, each time it is invoked, calls the callback with the rule response
 * captured at construction.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse

class ResponseCallbackAction(
    private val callback: (TradePointAlertRuleResponse) -> Unit,
    private val response: TradePointAlertRuleResponse
) : () -> Unit {
    override fun invoke() {
        invokeCallback()
    }

    private fun invokeCallback() {
        callback(response)
    }
}
