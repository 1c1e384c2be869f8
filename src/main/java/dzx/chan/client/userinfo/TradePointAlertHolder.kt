/*
 * Holds at most one pending trade point alert navigation request in a StateFlow that observers
 * collect. Calling show replaces any earlier request. updateSelectedIndex and clearIfMatches act
 * only when the held alert's id equals the given id, so a caller with a stale id cannot alter or
 * clear a newer alert.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TradePointAlertHolder {
    val instance get() = this

    private val mutableState = MutableStateFlow<TradePointAlertNavigationRequest?>(null)
    val state: StateFlow<TradePointAlertNavigationRequest?> = mutableState.asStateFlow()

    fun show(response: TradePointAlertResponse) {
        mutableState.value = TradePointAlertNavigationRequest(alert = response)
    }

    // Only applies to the pending request for the same alert
    fun updateSelectedIndex(id: String, index: Int) {
        val current = mutableState.value ?: return
        if (current.alert.id != id) return
        mutableState.value = current.copy(targetWindowIndex = index)
    }

    fun clearIfMatches(id: String) {
        val current = mutableState.value ?: return
        if (current.alert.id == id) {
            mutableState.value = null
        }
    }
}
