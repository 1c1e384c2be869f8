package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertFilterRequest
import dzx.chan.client.api.data.TradePointAlertResponse

/** The alert log as TradePointAlertViewModel holds it: the listed page under [filter] and the unread totals over all alerts. */
data class TradePointAlertState(
    val alerts: List<TradePointAlertResponse> = emptyList(),
    val filter: TradePointAlertFilterRequest = TradePointAlertFilterRequest(),
    val loading: Boolean = false,
    val unreadTotalCount: Int = 0,
    val unreadAlertIds: Set<String> = emptySet(),
    val latestRealtimeUnreadAlertId: String? = null,
)
