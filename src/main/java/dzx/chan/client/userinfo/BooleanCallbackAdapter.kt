/*
 * Binds one rule response to a two-argument callback so it can act as a (Boolean) -> Unit, passing
 * the flag along with the response.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse

class BooleanCallbackAdapter(
    private val callback: (TradePointAlertRuleResponse, Boolean) -> Unit,
    private val response: TradePointAlertRuleResponse
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        invokeWithFlag(value)
    }

    private fun invokeWithFlag(enabled: Boolean) {
        callback(response, enabled)
    }
}
