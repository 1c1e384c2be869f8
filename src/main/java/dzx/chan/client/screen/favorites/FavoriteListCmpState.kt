/*
 * Holds one immutable snapshot of a favorites list screen: loading flags, the favorite items, and
 * maps keyed by string for realtime quotes, price-change versions and time-share curves.
 */
package dzx.chan.client.screen.favorites

import androidx.compose.runtime.Stable
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.ext.datetime.currentDateTime as now
import dzx.chan.client.model.QuoteData
import kotlinx.datetime.LocalDateTime

/**
 * The default for updAt is evaluated at each construction that omits it, while copy() keeps the
 * existing value.
 */
@Stable
data class FavoriteListCmpState(
    val isLoading: Boolean = false,
    val isListFullChanged: Boolean = false,
    val updAt: LocalDateTime? = LocalDateTime.now(),
    val favoriteRevision: Long = 0L,
    val favoriteItemList: List<FavoriteItem> = emptyList(),
    val realtimePriceChangeVersions: Map<String, Long> = emptyMap(),
    val latestRealtimeQuotes: Map<String, QuoteData> = emptyMap(),
    val timeShareCurves: Map<String, FavoriteTimeShareCurve> = emptyMap(),
) {
    fun collectSubscribeQuoteTopics(): Set<String> {
        // The set drops duplicate topics when two items share one, and an empty favorite list
        // yields an empty set.
        return buildSet {
            favoriteItemList.forEach { favoriteItem ->
                add(favoriteItem.security.subscribeQuoteTopic)
            }
        }
    }
}
