/*
 * Click action that marks the captured response as selected in the reminder store, updates it
 * through the view model, then shows it in the alert holder.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertResponse

class AlertRefreshAction(
    private val response: TradePointAlertResponse
) : () -> Unit {
    override fun invoke() {
        refreshAlerts()
    }

    private fun refreshAlerts() {
        TradePointReminderStore.selectedResponse = response
        TradePointAlertViewModel.updateAlert(response)
        TradePointAlertHolder.show(response)
    }
}
