package dzx.chan.client.screen.favorites

import dzx.chan.client.chart.enum.ChartViewType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.chart.enum.LayoutWindowType
import app.chan.client.chart.model.MarketDataLoadedNotice
import dzx.chan.client.model.Security

/**
 * Sealed, so a when over ChartAction can be exhaustive; adding a subclass makes every such when
 * fail to compile until it is handled.
 */
sealed class ChartAction {
    object Reset : ChartAction()

    data class ChangeChartMode(val chartMode: ChartViewType) : ChartAction()

    /**
     * Fields are mutable and default to 0.0; changing one after creation also changes equals and
     * hashCode.
     */
    data class ChangeSecurityPrice(
        var latestPrice: Double = 0.0,
        var change: Double = 0.0,
        var pctChg: Double = 0.0
    ) : ChartAction()

    data class ChangeSecurity(val security: Security) : ChartAction()


    data class ChangeLayoutWindowType(val type: LayoutWindowType) : ChartAction()

    data class ChangeIntervalCleanBtnVisible(val visible: Boolean) : ChartAction()

    data class FavoritesToggle(
        val add: Boolean,
        val security: Security,
    ) : ChartAction()

    data class ChangeKlineFreq(val klineFreq: KlineFreq) : ChartAction()


    data class MarketDataLoaded(val marketDataLoadedNotice: MarketDataLoadedNotice) : ChartAction()

    data class ChangeAddedToFavorites(
        val addedToFavorites: Boolean,
    ) : ChartAction()

    object Clear : ChartAction()

}
