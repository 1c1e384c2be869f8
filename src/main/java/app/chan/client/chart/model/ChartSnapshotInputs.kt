/*
 * Holds the selection, series, engine, market lists and chart configs, and compares two such
 * bundles in layers: config fields first, then confirmation lists, then the main market list. The
 * selection is checked only in the strictest comparison.
 */
package app.chan.client.chart.model

import dzx.chan.client.chart.enum.ChanCalculationEngine
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig

data class ChartSnapshotInputs(
    val selection: Long,
    val series: String,
    val engine: ChanCalculationEngine,
    val markets: List<MarketData>,
    val confirmations: Map<KlineFreq, List<MarketData>>,
    val primary: PrimaryChartConfig,
    val secondary: SecondaryChartConfig,
) {
    /**
     * Selection is checked first, so a different selection returns false before any list is
     * walked.
     */
    fun isSameSelectionAs(other: ChartSnapshotInputs): Boolean {
        return selection == other.selection && hasSameDataAs(other)
    }

    fun hasSameDataAs(other: ChartSnapshotInputs): Boolean {
        return hasSameConfig(other) &&
            hasSameConfirmations(other) &&
            markets.sameMarketData(other.markets)
    }

    fun hasSameConfig(other: ChartSnapshotInputs): Boolean {
        return series == other.series &&
            engine == other.engine &&
            primary == other.primary &&
            secondary == other.secondary
    }

    /**
     * Key sets must match first, or getValue would throw for a frequency missing from other.
     */
    fun hasSameConfirmations(other: ChartSnapshotInputs): Boolean {
        return confirmations.keys == other.confirmations.keys &&
            confirmations.all { (freq, data) -> data.sameMarketData(other.confirmations.getValue(freq)) }
    }
}
