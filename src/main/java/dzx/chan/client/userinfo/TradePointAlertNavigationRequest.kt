/*
 * Pairs an alert with a target window index, which is left null by show.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.Stable
import dzx.chan.client.api.data.TradePointAlertResponse

@Stable
data class TradePointAlertNavigationRequest(
    val alert: TradePointAlertResponse,
    val targetWindowIndex: Int? = null,
)
