/*
 * Holds one immutable snapshot of a standard chart's state: the chosen security, adjustment and
 * kline frequency, loaded market data with confirmation series per frequency, Chan results, chart
 * configs and loading and monitoring flags; every field has a default, so a blank state needs no
 * arguments.
 */
package app.chan.client.chart.model

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.indicator.PrimaryChartConfig
import app.chan.client.chart.indicator.SecondaryChartConfig
import dzx.chan.client.model.Security
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Changes go through copy(), which keeps the existing subscribeKey; only a fresh construction
 * without one generates a new time-ordered UUID v7 string.
 */
@Stable
data class StandardChartState @OptIn(ExperimentalUuidApi::class) constructor(
    val subscribeKey: String = Uuid.generateV7().toString(),

    val isLoading: Boolean = false,
    val marketDataStatus: MarketDataStatus = MarketDataStatus(),
    val showKlineFreqSelector: Boolean = false,
    val security: Security? = null,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val klineFreq: KlineFreq = KlineFreq.NONE,
    val resetChart: Boolean = true,
    val monitorRealtimeUpdate: Boolean = false, // when to monitor realtime updates
    val monitorLatestCompleted: Boolean = false, // when to monitor latest completed market data

    val rightBlankRatio: Float = 1f / 3f,
    val markets: List<MarketData> = emptyList(),
    val confirmationMarkets: Map<KlineFreq, List<MarketData>> = emptyMap(),
    val chan: Chan = Chan(),
    val primaryChartConfig: PrimaryChartConfig = PrimaryChartConfig(),
    val secondaryChartConfig: SecondaryChartConfig = SecondaryChartConfig(),

    val initialPercentage: Float = 0.75f,
)
