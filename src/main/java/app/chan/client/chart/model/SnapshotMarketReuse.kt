/*
 * Decides whether already calculated chart data may be reused for a new snapshot input. validate
 * checks that the series was calculated, that the response answers the request, and that the kline
 * data is consistent, and only then builds an instance. Afterwards, matches and matchSeries
 * compare fresh inputs against the stored configuration and version, and getDataByFreq reads the
 * stored per-frequency confirmation data.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.enum.SecurityType
import kotlin.collections.listOf

class SnapshotMarketReuse private constructor(
    private val state: ChartSnapshotInputs,
    private val series: Chan,
    private val version: Long,
    val marketData: List<MarketData>,
) {
    /**
     * The version is the calculation input's selection, so any later change of selection defeats
     * reuse.
     */
    fun matches(other: ChartSnapshotInputs): Boolean =
        version == other.selection && state.hasSameConfig(other)

    // The series is only reused while the very same market list instance is in use.
    fun matchSeries(other: ChartSnapshotInputs): Chan? =
        series.takeIf { matches(other) && other.markets === marketData && state.hasSameConfirmations(other) }

    fun getDataByFreq(freq: KlineFreq): List<MarketData>? = state.confirmations[freq]

    companion object {
        fun validate(
            input: ChartSnapshotInputs,
            series: Chan,
            calculationInput: ChartSnapshotInputs,
            request: KlineRequest,
            response: KlineResponse,
            baseFlags: Int?,
        ): SnapshotMarketReuse? {
            // Reuse needs a series that was actually calculated: non-null and non-empty markets
            // and a nonzero generation.
            val currentMarketData = series.calculationMarkets ?: return null
            if (
                currentMarketData.isEmpty() ||
                series.calculationGeneration == 0L ||
                !input.hasSameConfig(calculationInput)
            ) {
                return null
            }

            // The response must carry the same code and frequency that were requested.
            if (response.code != request.code || KlineFreq.of(response.freq) != request.freq) return null
            val responseAdjustmentType = AdjustmentType.of(response.adjustmentType)
            // A differing adjustment type is only tolerated for non-stock securities answered without adjustment.
            if (
                responseAdjustmentType != request.adjustmentType &&
                (request.type == SecurityType.STK || responseAdjustmentType != AdjustmentType.NONE)
            ) {
                return null
            }

            // When base flags are present, weekly and monthly requests are never reused.
            if (baseFlags != null && request.freq in listOf(KlineFreq.WEEK, KlineFreq.MONTH)) return null
            if (!KlineValidator.isConsistent(response, request.freq, currentMarketData, input.markets, baseFlags)) {
                return null
            }
            // The current input becomes the stored state, while the calculation input's selection
            // becomes the version.
            return SnapshotMarketReuse(input, series, calculationInput.selection, currentMarketData)
        }
    }
}
