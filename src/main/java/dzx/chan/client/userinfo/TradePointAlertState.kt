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
) {
    /** Drops the deleted alerts [ids] from the list and from the unread totals. */
    fun removeDismissed(ids: Set<String>): TradePointAlertState {
        val removedUnread = unreadAlertIds.count { it in ids }
        return copy(
            alerts = alerts.filterNot { it.id in ids },
            unreadAlertIds = unreadAlertIds - ids,
            unreadTotalCount = maxOf(unreadTotalCount - removedUnread, 0),
            latestRealtimeUnreadAlertId = latestRealtimeUnreadAlertId?.takeUnless { it in ids },
        )
    }
}

/** The alert list filter as the server applies it: the security code is a prefix, the other fields match exactly; unset matches all. */
internal fun matchesFilter(alert: TradePointAlertResponse, filter: TradePointAlertFilterRequest): Boolean =
    (filter.securityCode.isNullOrBlank() || alert.securityCode.startsWith(filter.securityCode)) &&
        (filter.klineFreq.isNullOrBlank() || alert.klineFreq == filter.klineFreq) &&
        (filter.signalType.isNullOrBlank() || alert.signalType == filter.signalType) &&
        (filter.signalSource.isNullOrBlank() || alert.signalSource == filter.signalSource) &&
        (filter.lifecycleStatus.isNullOrBlank() || alert.lifecycleStatus == filter.lifecycleStatus)

/** A pushed copy replaces the held one unless the held one has a higher lifecycle version (as in refresh). */
internal fun isNewer(existing: TradePointAlertResponse?, incoming: TradePointAlertResponse): Boolean =
    existing == null || incoming.lifecycleVersion >= existing.lifecycleVersion
