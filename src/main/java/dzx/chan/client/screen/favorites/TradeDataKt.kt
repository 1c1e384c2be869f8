/*
 * Favorites-screen extension helpers: one resets a FavoriteState to default chart and selection
 * settings, the other overlays quote figures onto a Security.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.ChartViewType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security

fun FavoriteState.withDefaults(): FavoriteState {
    return copy(
        addedToFavorites = false,
        security = null,
        adjustmentType = AdjustmentType.QFQ,
        klineFreq = KlineFreq.DAY,
        chartMode = ChartViewType.KLINE,
        intervalCleanBtnVisible = false,
    )
}

fun Security.withQuote(quote: QuoteData?): Security {
    // A null quote, or one with fewer than seven volumes, returns the receiver unchanged.
    if (quote == null || quote.volumes.size < 7) return this
    return copy(
        latestPrice = quote.close,
        change = quote.change,
        pctChg = quote.changeAmount,
    )
}
