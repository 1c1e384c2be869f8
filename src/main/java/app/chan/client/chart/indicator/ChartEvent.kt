/*
 * Defines the closed set of inputs a chart reacts to: a new market series with its security type
 * and kline frequency, a new chart size, and a nullable pointer position.
 */
package app.chan.client.chart.indicator

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.MarketData
import dzx.chan.client.enum.SecurityType

sealed class ChartEvent {

    data class ChangeMarkets(
        val securityType: SecurityType,
        val klineFreq: KlineFreq,
        val markets: List<MarketData>
    ) : ChartEvent()

    data class ChangeChartSize(val size: Size) : ChartEvent()
    data class MouseMove(val position: Offset?) : ChartEvent()
}
