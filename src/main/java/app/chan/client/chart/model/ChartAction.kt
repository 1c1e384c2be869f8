/*
 * Defines the closed set of actions a chart accepts, each a data class carrying its inputs, so a
 * `when` over ChartAction can cover every case exhaustively. Load actions carry a security with a
 * request or bars in memory; the others carry one setting or a message.
 */
package app.chan.client.chart.model

import dzx.chan.client.model.QuoteData
import dzx.chan.client.model.Security
import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.mqtt.MqttMessage2

sealed class ChartAction {
    data class InitMarketData(val security: Security, val klineRequest: KlineRequest, val primaryChartConfig: PrimaryChartConfig, val secondaryChartConfig: SecondaryChartConfig): ChartAction()
    /**
     * Unlike InitMarketData, both configs default to new instances and forceRequestKlineFreq to
     * false, so only security and request are required.
     */
    data class LoadMarketData(val security: Security, val klineRequest: KlineRequest, val primaryChartConfig: PrimaryChartConfig = PrimaryChartConfig(), val secondaryChartConfig: SecondaryChartConfig = SecondaryChartConfig(), val forceRequestKlineFreq: Boolean = false): ChartAction()
    /**
     * Takes bars already in memory instead of a request; overrides default to null, resetChart to
     * true, rightBlankRatio to one third.
     */
    data class LoadLocalMarketData(
        val security: Security,
        val klineFreq: KlineFreq,
        val adjustmentType: AdjustmentType,
        val markets: List<MarketData>,
        val primaryChartConfig: PrimaryChartConfig = PrimaryChartConfig(),
        val secondaryChartConfig: SecondaryChartConfig = SecondaryChartConfig(),
        val confirmationMarkets: Map<KlineFreq, List<MarketData>> = emptyMap(),
        val buyPoints1Override: List<BuyPoint>? = null,
        val sellPoints1Override: List<SellPoint>? = null,
        val resetChart: Boolean = true,
        val rightBlankRatio: Float = 1f / 3f
    ): ChartAction()
    data class ChangeKlineFreq(val klineFreq: KlineFreq): ChartAction()
    data class ChangeAdjustmentType(val adjustmentType: AdjustmentType): ChartAction()
    /**
     * Carries the same pair as ChangeSecondaryChartConfig; only the type tells them apart.
     */
    data class ChangePrimaryChartConfig(val primaryChartConfig: PrimaryChartConfig, val secondaryChartConfig: SecondaryChartConfig): ChartAction()
    data class ChangeSecondaryChartConfig(val primaryChartConfig: PrimaryChartConfig, val secondaryChartConfig: SecondaryChartConfig): ChartAction()
    data class ChangeInitialPercentage(val initialPercentage: Float): ChartAction()
    /**
     * parsedQuote defaults to null when the sender supplies none.
     */
    data class HandleMqttMsg(val message: MqttMessage2, val primaryChartConfig: PrimaryChartConfig, val secondaryChartConfig: SecondaryChartConfig, val parsedQuote: QuoteData? = null): ChartAction()
}
