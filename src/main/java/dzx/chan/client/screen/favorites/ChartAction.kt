/*
 * Defines the closed set of chart-screen actions as a sealed hierarchy, so a `when` over
 * ChartAction can be exhaustive. Cases without data are singleton objects; every other case is a
 * data class whose constructor fields are its payload.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.chart.enum.ChartViewType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import app.chan.client.chart.model.MarketDataLoadedNotice
import dzx.chan.client.model.Security

sealed class ChartAction {
    object Reset : ChartAction()

    data class ChartModeChange(val chartMode: ChartViewType) : ChartAction()

    /**
     * Unlike the other cases, these fields are `var` with 0.0 defaults, so an instance can be
     * changed after it is built, and its equals and hashCode follow the current values.
     */
    data class SecurityPriceChange(
        var latestPrice: Double = 0.0,
        var change: Double = 0.0,
        var pctChg: Double = 0.0
    ) : ChartAction()

    data class SecurityChange(val security: Security) : ChartAction()


    data class LayoutWindowTypeChange(val layoutWindowType: LayoutWindowType) : ChartAction()

    data class IntervalCleanBtnVisibleChange(val visible: Boolean) : ChartAction()

    /**
     * Carries both the direction flag and the security, while FavoritesAddChange below carries
     * only a Boolean.
     */
    data class ChartFavoritesToggle(
        val add: Boolean,
        val security: Security,
    ) : ChartAction()

    data class KlineFreqChange(val klineFreq: KlineFreq) : ChartAction()


    data class MarketDataLoaded(val marketDataLoadedNotice: MarketDataLoadedNotice) : ChartAction()

    data class FavoritesAddChange(
        val addedToFavorites: Boolean,
    ) : ChartAction()

    object Clear : ChartAction()

}
