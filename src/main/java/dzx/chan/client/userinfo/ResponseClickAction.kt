/*
 * Wraps a callback and one rule response so that invoking it with no arguments calls
 * callback(response).
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse

class ResponseClickAction(
    private val callback: (TradePointAlertRuleResponse) -> Unit,
    private val response: TradePointAlertRuleResponse
) : () -> Unit {
    override fun invoke() {
        invokeClick()
    }

    private fun invokeClick() {
        callback(response)
    }
}
