/*
 * Invoking this action asks TradePointAlertViewModel to delete the captured alert response.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertResponse

class AlertReloadAction(
    private val response: TradePointAlertResponse
) : () -> Unit {
    override fun invoke() {
        reloadAlert()
    }

    private fun reloadAlert() {
        TradePointAlertViewModel.deleteAlert(response)
    }
}
