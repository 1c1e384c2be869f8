/*
 * Asks the view model's API repository for a fresh kline response for one security, frequency and
 * adjustment type. The current response is passed along, and the record limit comes from the view
 * model.
 */
package app.chan.client.chart.model

import dzx.chan.client.api.data.KlineRequest
import dzx.chan.client.api.data.KlineResponse
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security

internal class KlineFetchFallbackCoroutine(
    private val viewModel: ChartViewModel,
    private val response: KlineResponse,
    private val security: Security,
    private val freq: KlineFreq,
    private val adjustmentType: AdjustmentType,
) {
    suspend operator fun invoke(): KlineResponse {
        // getOrNull gives null when the fetch fails, and the return below then falls back to the
        // given response, so invoke never returns null.
        val freshResponse = viewModel.apiRepository.fetchKline(
            activeResponse = response,
            request = KlineRequest(
                code = security.code,
                type = security.type,
                freq = freq,
                adjustmentType = adjustmentType,
                maxRecords = viewModel.limit
            ),
        ).getOrNull()
        // Keep the previous response when the refresh fails
        return freshResponse ?: response
    }
}
